package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 更新责任人参数实体
 */
@Data
public class UpdateResponsiblePersonForm {
    /**
     * rowId
     */
    @NotBlank
    private String rowId;

    /**
     * 部门Id
     */
    @NotBlank(message = "部门不能为空")
    private String departmentId;

    /**
     * 用户Id
     */
    @NotBlank(message = "用户不能为空")
    private String userId;

    /**
     * 部门名
     */
    @NotBlank(message = "部门名不能为空")
    private String department;

    /**
     * 子部门
     */
    @NotBlank(message = "子部门不能为空")
    private String subsystem;
}
