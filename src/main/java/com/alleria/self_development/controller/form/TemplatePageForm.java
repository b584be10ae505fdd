/*
 * Paged template search with an optional template name filter.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class TemplatePageForm {
    private String templateName;

    private Integer pageNumber;

    private Integer pageSize;
}
