/*
 * One binding entry: an ID and a nullable Integer department flag.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class UserRoleBindingItem {
    /** 用户或部门 ID */
    private String userOrDeptId;

    /** 是否为部门 */
    private Integer isDept;
}
