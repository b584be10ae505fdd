package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 更新录入人员所需要的参数
 */
@Data
public class UpdateFilledPersonForm {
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
     * 子系统名
     */
    @NotBlank(message = "子系统不能为空")
    private String subsystem;

    /**
     * 零部件名
     */
    @NotBlank(message = "零部件名不能为空")
    private String partsName;
}
