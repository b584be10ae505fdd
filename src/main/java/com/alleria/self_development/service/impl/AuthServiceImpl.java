/*
 * Checks whether a user may perform an action, throwing CommonException when not. Both methods
 * load the user's MenuParamView entries from ModelRoleService, let any admin entry pass at once,
 * and otherwise look for an entry whose permission path grants access. checkUserAuthorization
 * takes the required path and level from an AuthorizationClassEnum and checks both, while
 * checkUserHasPermission checks only a path string.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.util.StringUtils;
import com.alleria.self_development.domain.enums.AuthorizationClassEnum;
import com.alleria.self_development.domain.enums.ParamPermissionEnum;
import com.alleria.self_development.domain.view.MenuParamView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.AuthService;
import com.alleria.self_development.service.ModelRoleService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthServiceImpl implements AuthService {

    @Autowired
    private ModelRoleService modelRoleService;


    /**
     * 检查用户是否有指定权限
     *
     * @param userId    用户id
     * @param classEnum 权限枚举信息，用于确定权限路径和权限级别
     * @throws CommonException 如果用户不是管理员且没有指定权限，则抛出异常
     */
    @Override
    public void checkUserAuthorization(String userId, AuthorizationClassEnum classEnum) {
        // 查询用户的权限信息
        List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);

        // 检查用户是否为管理员
        List<MenuParamView> adminViews = menuParamViews.stream()
                .filter(item -> item.getIsAdmin() != null && item.getIsAdmin() == 1)
                .collect(Collectors.toList());
        if (!adminViews.isEmpty()) {
            // 如果用户是管理员，则直接返回，不需要检查指定权限
            return;
        }

        // 如果用户不是管理员，检查用户是否有指定权限
        List<MenuParamView> permittedViews = menuParamViews.stream()
                .filter(view -> StringUtils.isNotBlank(view.getPermissionPath()))
                .filter(view -> {
                    String permissionPath = view.getPermissionPath();
                    String[] pathSegments = permissionPath.split("/");
                    // Leading-slash paths such as "/params/edit" give an empty first segment,
                    // which matches only an empty required path; a path made only of slashes, such
                    // as "///", splits to a zero-length array.
                    if (pathSegments.length == 0) {
                        return false;
                    }
                    String firstPath = pathSegments[0];
                    // Maps the entry's permission description to its enum code; the level check
                    // below is a String comparison, so single-digit codes order like numbers, e.g.
                    // "2" against a required "1" passes.
                    String viewPer = String.valueOf(ParamPermissionEnum.getByDesc(view.getParameterPer()).getCode());
                    String requirePer = classEnum.getPermissionPer(); // 指定权限级别
                    String requirePath = classEnum.getPermissionPath();// 指定权限路径
                    // 如果用户的权限路径以指定路径结尾，并且用户的权限级别大于等于指定权限级别，则满足条件
                    return firstPath.endsWith(requirePath) && viewPer.compareTo(requirePer) >= 0;
                })
                .collect(Collectors.toList());

        // 如果用户没有指定权限，则抛出异常
        if (permittedViews.isEmpty()) {
            // The error names the required path, not the level, even when only the level check
            // failed.
            throw new CommonException("您没有" + classEnum.getPermissionPath() + "的操作权限");
        }
    }

    /**
     * 检查用户是否有指定权限
     *
     * @param userId     用户id
     * @param permission 权限标识
     * @throws CommonException 如果当前用户不是管理员，且该用户没有指定权限，则抛出异常
     */
    @Override
    public void checkUserHasPermission(String userId, String permission) {
        // 查询用户的权限信息
        List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);
        // 检查用户是否为管理员
        List<MenuParamView> adminViews = menuParamViews.stream()
                .filter(item -> item.getIsAdmin() != null && item.getIsAdmin() == 1)
                .collect(Collectors.toList());
        if (!adminViews.isEmpty()) {
            // 如果用户是管理员，则直接返回，不需要检查指定权限
            return;
        }
        // 如果用户不是管理员，检查用户是否有指定权限
        List<MenuParamView> permittedViews = menuParamViews.stream()
                .filter(view -> StringUtils.isNotBlank(view.getPermissionPath()))
                .filter(view -> {
                    String permissionPath = view.getPermissionPath();
                    String[] pathSegments = permissionPath.split("/");
                    // As above, a slash-only path gives no segments and cannot grant the
                    // permission.
                    if (pathSegments.length == 0) {
                        return false;
                    }
                    String firstPath = pathSegments[0];
                    // 如果用户的权限路径以指定路径结尾，则满足条件
                    return firstPath.endsWith(permission);
                })
                .collect(Collectors.toList());
        // 如果用户没有指定权限，则抛出异常
        if (permittedViews.isEmpty()) {
            throw new CommonException("您没有" + permission + "的操作权限");
        }
    }
}
