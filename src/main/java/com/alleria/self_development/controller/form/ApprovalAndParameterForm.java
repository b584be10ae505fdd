/*
 * Request body naming a template, optionally a flow, and a page; validation rejects a blank
 * templateId.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ApprovalAndParameterForm {
    @NotBlank(message = "模板ID不能为空")
    private String templateId;

    private String flowId;

    private Integer pageNumber;

    private Integer pageSize;
}
