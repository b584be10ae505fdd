/*
 * Holds one parameter record bound from a request. Lombok @Data generates accessors, equals,
 * hashCode and toString, and when validated, the five @NotBlank fields reject null, empty or
 * whitespace-only values.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ParameterForm {
    /**
     * This field has no constraint, so it may arrive null.
     */
    private String parameterId;
    private String parameterNumber;
    @NotBlank(message = "子系统不能为空")
    private String subsystemName;
    @NotBlank(message = "类型不能为空")
    private String parameterType;
    @NotBlank(message = "零部件名称不能为空")
    private String partsName;
    @NotBlank(message = "参数名不能为空")
    private String parameterName;
    private String unit;
    @NotBlank(message = "参数来源不能为空")
    private String parameterSource;
    private String numberOrFormula;
    private String department;
    private String remarks;
    private String operation;
    private String isNumber;
}
