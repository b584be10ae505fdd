/*
 * Maps the id and username of rows in the xdap_users table, and serves as the element type of the
 * approver lists in the flow views.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.Table;

import lombok.Data;

/**
 * 系统库用户（审批人）
 */
@Data
@Table("xdap_users")
public class ApprovalXdapUsersPojo {

    private String id;

    private String username;
}
