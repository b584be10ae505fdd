/*
 * Input for creating a template; validation rejects a blank template name or a blank creator
 * userId.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class InsertTemplateForm {
    @NotBlank(message = "模板名称不能为空")
    private String templateName;

    @NotBlank(message = "创建者不能为空")
    private String userId;
}
