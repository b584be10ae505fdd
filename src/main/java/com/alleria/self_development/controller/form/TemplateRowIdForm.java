/*
 * Carries a single template row id, which is rejected when blank on validation.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 参数所对应的模板Id
 */
@Data
public class TemplateRowIdForm {

    @NotBlank(message = "请选择模板")
    private String templateRowId;
}
