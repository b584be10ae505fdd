/*
 * Paged parameter search within one template: templateRowId must not be blank, while the name,
 * part and type filters are optional.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ParameterPageForm {
    @NotBlank(message = "模板ID不能为空")
    private String templateRowId;

    private String parameterName;

    private String partsName;

    private String parameterType;

    private Integer pageNumber;

    private Integer pageSize;
}
