/*
 * Exposes role and menu-permission management under /custom/permission as REST endpoints. Each
 * handler passes its request to one call on ModelRoleService, or on ModelMenuPermissionService for
 * the menu list, and wraps the result in Response.ok(), so the business rules live in those
 * services. Several handlers catch any exception and rethrow it as CommonException with the
 * original message, so service failures reach upstream handling as that single exception type. The
 * class holds no state beyond the two injected services.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.request.ModelRolesRequest;
import com.alleria.self_development.controller.request.PreAndRolePageRequest;
import com.alleria.self_development.controller.request.RolePerJoinRequest;
import com.alleria.self_development.controller.request.UserRoleBindingRequest;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.ModelRolesPojo;
import com.alleria.self_development.domain.view.MenuListView;
import com.alleria.self_development.domain.view.MenuParamView;
import com.alleria.self_development.domain.view.RoleInfoView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ModelMenuPermissionService;
import com.alleria.self_development.service.ModelRoleService;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 用户角色权限管理接口
 */
@RestController
@RequestMapping("/custom/permission")
public class PermissionController{

    @Resource
    ModelRoleService modelRoleService;
    @Resource
    ModelMenuPermissionService modelMenuPermissionService;

    /**
     * 添加角色（菜单权限）
     *
     * @param request
     * @return Response
     */
    @PostMapping("/addRoles")
    Response addRoles(@RequestBody ModelRolesRequest request) {
        // Any exception from the service, not only a duplicate, is reported with the
        // duplicate-role-code hint followed by the original message; for example, a failure with
        // message X becomes the hint text followed by X.
        try {
            modelRoleService.addRoles(request);
        } catch (Exception e) {
            throw new CommonException("添加失败:检查是否存在重复角色（代码）" + e.getMessage());
        }
        return Response.ok();
    }

    /**
     * 获取所有角色信息
     * @return Response
     */
    @GetMapping("/selectRoles")
    Response selectRoles() {
        try {
            List<ModelRolesPojo> modelRolesPojos = modelRoleService.selectRoles();
             return Response.ok().data(modelRolesPojos);
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    /**
     * 根据id删除角色
     *
     * @param roleID
     * @return Response
     */
    @GetMapping("/removeRoles")
    Response removeRoles(@RequestParam String roleID,String userID) {
        // Only roleID is declared as a required request parameter; userID has no annotation, so
        // Spring binds it as an optional query parameter and passes null when it is absent.
        try {
            modelRoleService.removeRoles(roleID,userID);
            return Response.ok();
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    /**
     * 根据 user（包含dep）查询权限目录
     *
     * @param userOrDepID
     * @return Response
     */
    @GetMapping("/selectPersByUser")
    Response selectPersByUser(@RequestParam String userOrDepID) {
        // There is no try/catch here, so exceptions from the service propagate unchanged rather
        // than being wrapped in CommonException.
        List<MenuParamView> views = modelRoleService.selectPersByUser(userOrDepID);
        return Response.ok().data(views);
    }

    /**
     * 根据 角色 查询权限菜单
     * @return Response
     */
    @GetMapping("/selectPersByRole")
    Response selectPersByRole(@RequestParam String roleID) {
        List<MenuParamView> views = modelRoleService.selectPersByRole(roleID);
        // ObjectUtils.isEmpty is true for both null and an empty list, so a role with no menus
        // puts the string 角色无权限 in data instead of a list; clients must accept either shape.
        if (ObjectUtils.isEmpty(views)) {
            return Response.ok().data("角色无权限");
        }
        return Response.ok().data(views);
    }

    /**
     * 用户角色绑定
     * @param userRoleBindingRequest
     * @return
     */
    @PostMapping("/userRoleBinding")
    public Response userRoleBinding(@RequestBody UserRoleBindingRequest userRoleBindingRequest) {
        try {
            modelRoleService.userRoleBinding(userRoleBindingRequest);
            return Response.ok();
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    /**
     * 更新角色菜单
     * @return
     */
    @PostMapping("/updatePerForRole")
    public Response updatePerForRole(@RequestBody List<RolePerJoinRequest> request) {
        try {
            modelRoleService.updatePerForRole(request);
            return Response.ok();
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    /**
     * 更新角色
     * @return
     */
    @PostMapping("/updateRole")
    public Response updateRole(@RequestBody ModelRolesPojo modelRolesPojo,@RequestParam String userID) {
        // The acting userID comes from a required query parameter while the role itself comes from
        // the body; failures propagate without wrapping.
        modelRoleService.updateRole(modelRolesPojo,userID);
        return Response.ok();
    }

    /**
     * 查询所有菜单
     */
    @GetMapping("/selectMenus")
    Response selectMenus() {
        try {
            List<MenuListView> menus = modelMenuPermissionService.selectMenus();
            return  Response.ok().data(menus);
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    /**
     * 根据roleId获取用户列表和部门列表
     *
     * @param roleId 角色Id
     * @return Response
     */
    @GetMapping("/selectUserOrDeptByRole")
    public Response selectUserOrDeptByRole(@NotBlank String roleId) {
        HashMap<String, List<String>> map = modelRoleService.selectUserOrDeptByRole(roleId);
        // A null or empty result is replaced by a fresh empty map, so this endpoint's data is
        // never null.
        if (ObjectUtils.isEmpty(map)) {
            return Response.ok().data(new HashMap<>());
        }
        return Response.ok().data(map);
    }

    /**
     * 编码角色配置查询（分页）
     * @return Response
     */
    @PostMapping("/getPreAndRoleByCondition")
    public Response getPreAndRoleByCondition(@RequestBody PreAndRolePageRequest request) {
        PageResultDTO<RoleInfoView> result = modelRoleService.getPreAndRoleByCondition(request);
        return Response.ok().data(result);
    }

    /**
     * 编码角色配置导出
     *
     * @param response HttpServletResponse
     */
    @GetMapping("/exportPreAndRole")
    public void exportPreAndRole(HttpServletResponse response) {
        // Returns void because the service writes the export straight into the servlet response,
        // so no Response envelope is produced.
        modelRoleService.writePreAndRole(response);
    }
}
