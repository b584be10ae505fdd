/*
 * Renames a template by row id; only the new name is validated as non-blank.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class UpdateTemplateForm {
    private String templateRowId;

    @NotBlank(message = "模板名称不能为空")
    private String templateName;
}
