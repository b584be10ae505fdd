/*
 * Result row for the getUserByDeptAndName SQL view, which finds a user's id and department id from
 * #username, #department (structure name) and #account (user number).
 */
package com.alleria.self_development.domain.view;

import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;

import lombok.Data;

/**
 * 根据用户名、部门和用户编号查询用户ID及部门ID的视图
 */
@Data
@SQLQuery(
    @SQL(
        view = "getUserByDeptAndName",
        sql = "SELECT xu.id AS userId, xd.id AS departmentId " +
              "FROM xdap_users xu " +
              "LEFT JOIN xdap_dept_users xdu ON xu.id = xdu.user_id " +
              "LEFT JOIN xdap_departments xd ON xdu.department_id = xd.id " +
              "WHERE xu.username = #username AND xd.structure_name = #department AND xu.user_number = #account"
    )
)
public class XdapUserView {
    /**
     * The WHERE clause filters on the joined department, so a user with no matching department row
     * gives no result.
     */
    private String userId;      // 用户id
    private String departmentId; // 部门id
}
