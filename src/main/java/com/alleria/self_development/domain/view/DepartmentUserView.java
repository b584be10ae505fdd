/*
 * Result row pairing a system user with a department, filled by two named queries whose column
 * aliases match the field names.
 */
package com.alleria.self_development.domain.view;

import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;

import lombok.Data;

/**
 * 系统库用户及其部门
 */
@Data
@SQLQuery({
        // The left joins keep users who belong to no department, with null department fields, and
        // a user in two departments appears twice; getUserByDepartment uses inner joins instead
        // and returns only the members of #departmentId.
        @SQL(view = "getUserAndDept", sql = "SELECT xu.id AS user_id, xu.username, xu.user_number, xd.id AS department_id, xd.name AS department_name " +
                "FROM xdap_users xu " +
                "LEFT JOIN xdap_dept_users xdu ON xu.id = xdu.user_id " +
                "LEFT JOIN xdap_departments xd ON xdu.department_id = xd.id"),
        @SQL(view = "getUserByDepartment", sql = "SELECT xu.id AS user_id, xu.username, xu.user_number, xd.id AS department_id, xd.name AS department_name " +
                "FROM xdap_users xu " +
                "INNER JOIN xdap_dept_users xdu ON xu.id = xdu.user_id " +
                "INNER JOIN xdap_departments xd ON xdu.department_id = xd.id " +
                "WHERE xd.id = #departmentId")
})
public class DepartmentUserView {
    private String userId;
    private String username;
    private String userNumber;
    private String departmentId;
    private String departmentName;
}
