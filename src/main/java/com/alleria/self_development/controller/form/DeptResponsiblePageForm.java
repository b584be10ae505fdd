/*
 * Holds only the page number and page size for a paged listing.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class DeptResponsiblePageForm {
    private Integer pageNumber;

    private Integer pageSize;
}
