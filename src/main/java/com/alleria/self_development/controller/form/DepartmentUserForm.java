/*
 * Asks for the users of one department, optionally narrowed by a key; departmentId must not be
 * blank.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class DepartmentUserForm {
    @NotBlank(message = "部门ID不能为空")
    private String departmentId;

    private String key;
}
