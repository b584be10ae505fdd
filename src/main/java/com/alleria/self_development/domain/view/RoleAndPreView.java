/*
 * Maps the named view selectRoleAndPerInfo. Each row pairs an enabled role with one of its enabled
 * user-or-department assignments and, where one exists, one menu parameter permission. A role with
 * several assignments and permissions therefore yields one row per combination.
 */
package com.alleria.self_development.domain.view;

import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;

import lombok.Data;

/**
 * The filter on dur.is_enable drops roles that have no enabled assignment. The null check on
 * rp.is_enable keeps assignments that have no permission row, and those rows come back with null
 * permissionPath and parameterPer.
 */
@SQLQuery(
    @SQL(
        view = "selectRoleAndPerInfo",
        sql = """
                  SELECT 
                      r.id AS roleId,
                      r.role_name AS roleName,
                      r.role_name AS role_Name,
                      r.role_code AS roleCode,
                      r.role_description AS roleDescription,
                      dur.user_or_dep AS userOrDep,
                      dur.user_or_dep AS user_Or_Dep ,
                      dur.is_dep AS isDep,
                      mp.permission_path AS permissionPath,
                      mp.parameter_per as parameterPer
                  FROM 
                      yfsjglpt_model_roles r
                  LEFT JOIN 
                      yfsjglpt_model_dep_user_role dur ON r.id = dur.role_id
                  LEFT JOIN 
                      yfsjglpt_model_role_permission rp ON dur.role_id = rp.role_id
                  LEFT JOIN 
                      yfsjglpt_model_menu_parameter mp ON mp.id = rp.per_id
                  WHERE 
                      r.is_enabled = 1 and dur.is_enable = 1 and (rp.is_enable is null or rp.is_enable = 1)
              """
    )
)
@Data
public class RoleAndPreView {
    private String roleId;
    private String roleName;
    private String roleDescription;
    private String userOrDep;
    private Integer isDep;
    private Integer parameterPer;
    private String permissionPath;
}
