/*
 * Holds one role-member row for Excel export. Fields marked ExcelProperty become headed columns,
 * while the ExcelIgnore ids stay on the object for lookups but are left out of the sheet.
 */
package com.alleria.self_development.domain.view;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

@Data
public class RoleInfoView {
    @ExcelIgnore
    private String roleId;
    @ExcelProperty(value = "角色名称")
    private String roleName;
    @ExcelProperty(value = "成员姓名")
    private String username;
    @ExcelProperty(value = "成员工号")
    private String userNumber;
    @ExcelProperty(value = "成员部门")
    private String department;
    @ExcelProperty(value = "角色描述")
    private String roleDescription;
    @ExcelIgnore
    private String userId;
    @ExcelIgnore
    private String departmentId;
    @ExcelProperty(value = "查询权限")
    private String queryPerms;
    @ExcelProperty(value = "编辑权限")
    private String editPerms;

}
