/*
 * Filters for an approval list by user, template name, status and creation date, plus paging
 * values.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class ApprovalListForm {
    private String username;

    private String templateName;

    private String status;

    private String createDate;

    private Integer pageNumber;

    private Integer pageSize;
}
