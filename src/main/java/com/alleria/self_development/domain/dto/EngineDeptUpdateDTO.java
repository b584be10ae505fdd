/*
 * Update of the departments of one model: modelId must not be blank, the list must not be empty,
 * and @Valid makes each item be validated as well.
 */
package com.alleria.self_development.domain.dto;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class EngineDeptUpdateDTO {
    @NotBlank(message = "模型ID不能为空")
    private String modelId;

    @NotEmpty(message = "部门列表不能为空")
    @Valid
    private List<EngineDeptUpdateItem> list;
}
