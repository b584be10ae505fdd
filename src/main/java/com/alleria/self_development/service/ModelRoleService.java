/*
 * Declares role management: creating, listing, updating and removing roles, binding users to
 * roles, reading menu permissions by user or by role, and exporting role data to a servlet
 * response. The matchesAnyPermission overloads all take the nested map produced by
 * buildPermissionIndex, so a caller builds the index from a key set first and then passes it into
 * each check of a single record. The overloads differ only in the record type, and in whether the
 * subject is one login user id or a list of ids.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.ModelRolesRequest;
import com.alleria.self_development.controller.request.PreAndRolePageRequest;
import com.alleria.self_development.controller.request.RolePerJoinRequest;
import com.alleria.self_development.controller.request.UserRoleBindingRequest;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.ModelRolesPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.view.MenuParamView;
import com.alleria.self_development.domain.view.RoleInfoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

public interface ModelRoleService {
    void addRoles(ModelRolesRequest modelRolesRequest);



    List<ModelRolesPojo> selectRoles();

    /**
     * The requests are a list of RolePerJoinRequest entries, so one call carries several
     * role-permission links.
     */
    void updatePerForRole(List<RolePerJoinRequest> requests) ;

    /**
     * The updating user's id is a separate argument, passed alongside the pojo that holds the
     * role id and the new field values.
     */
    void updateRole(ModelRolesPojo modelRolesPojo,String userID);


    List<MenuParamView> selectPersByUser(String userOrDepID);

    List<MenuParamView> selectPersByRole(String roleID);

    void removeRoles(String roleID, String userID);

    void userRoleBinding(UserRoleBindingRequest userRoleBindingRequest);

    HashMap<String, List<String>> selectUserOrDeptByRole(@NotBlank String roleId);



    boolean matchesAnyPermission(EngineParamDetailPojo pojo,
                                 Map<String, Map<String, Set<String>>> permissionIndex,
                                 String cat);

    boolean matchesAnyPermission(EngineParamDetailPojo pojo,
                                 Map<String, Map<String, Set<String>>> permissionIndex,
                                 List<String> cats);


    boolean matchesAnyPermission(ParameterPojo pojo,
                                 Map<String, Map<String, Set<String>>> permissionIndex,
                                 List<String> cats);

    // 预构建“关键维度集合索引”
    Map<String, Map<String, Set<String>>> buildPermissionIndex(Set<String> permissions);


    /**
     * 通过筛选条件搜索角色
     * @param request
     * @return
     */
    PageResultDTO<RoleInfoView> getPreAndRoleByCondition(PreAndRolePageRequest request);

    /**
     * isDept is a primitive int, so callers must always supply a value.
     */
    void updateUserRole(UserRoleBindingRequest request, int isDept);



    void writePreAndRole(HttpServletResponse httpServletResponse);

    /**
     * Takes the same request type as getPreAndRoleByCondition but returns a plain list instead of
     * a page result.
     */
    List<RoleInfoView> getPerAndRole(PreAndRolePageRequest request);
}
