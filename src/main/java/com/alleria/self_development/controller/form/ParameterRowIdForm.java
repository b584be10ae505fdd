/*
 * Carries one parameter row id; validation rejects it when null, empty or whitespace.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ParameterRowIdForm {
    @NotBlank(message = "请选择参数")
    private String parameterRowId;
}
