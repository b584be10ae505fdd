/*
 * Pairs a parameter id with a department; validation rejects either one when it is null or blank.
 */
package com.alleria.self_development.domain.dto;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class EngineDeptUpdateItem {
    @NotBlank(message = "参数ID不能为空")
    private String paramId;
    
    @NotBlank(message = "部门不能为空")
    private String department;
}
