/*
 * Pairs one role ID with a list of UserRoleBindingItem targets; the list starts null.
 */
package com.alleria.self_development.controller.request;

import java.util.List;

import lombok.Data;

@Data
public class UserRoleBindingRequest {
    /**
     * 角色 ID
     */
    private String roleId;
    /**
     * 用户或部门列表（每项含 userOrDeptId + isDept）
     */
    private List<UserRoleBindingItem> userOrDept;
}
