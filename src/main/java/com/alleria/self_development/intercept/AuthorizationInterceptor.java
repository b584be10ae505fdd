/*
 * Spring MVC interceptor that gates requests by login and by a per-path permission. preHandle
 * first requires a current user id from RuntimeAppContextService, then lets exact white-list paths
 * through, then asks findRequiredPermission for the permission mapped to the servlet path and, if
 * there is one, passes user and permission to AuthService.checkUserAuthorization. Every path that
 * does not throw returns true, so a request is stopped only by an exception, which
 * MyGlobalExceptionHandler renders when it is a CommonException.
 */
package com.alleria.self_development.intercept;

import com.alleria.runtime.service.RuntimeAppContextService;
import com.alleria.self_development.domain.enums.AuthorizationClassEnum;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.AuthService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AuthorizationInterceptor implements HandlerInterceptor {

    @Autowired
    private AuthService authService;
    @Autowired
    private RuntimeAppContextService runtimeAppContextService;

    // 路径权限配置映射表
    private static final Map<String, AuthorizationClassEnum> PATH_PERMISSION_MAP = new HashMap<>();

    // 白名单路径集合
    private static final List<String> WHITE_LIST = Arrays.asList(
        "/custom/activiti/getIsDirect",
        "/custom/engineParamDetailPojo/updateParamValue",
        "/custom/activiti/initiateApproval",
        "/custom/activiti/startActiviti",
        "/custom/activiti/directSendingApproval",
        "/custom/activiti/getApprovalUsers",
        "/custom/activiti/continueApproval"
    );

    static {
        // 模板相关
        PATH_PERMISSION_MAP.put("/custom/template/deleteTemplate", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/template/insertTemplate", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/template/import", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/template/updateTemplate", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/parameter/maintenanceParameters", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/approval/startApproval", AuthorizationClassEnum.TEMPLATE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/approval/getApprovalList", AuthorizationClassEnum.TEMPLATE_APPROVAL);

        // 工程相关
        PATH_PERMISSION_MAP.put("/custom/dataEntryEngineModel/excelImport", AuthorizationClassEnum.ENGINE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/dataEntryEngineModel/synchronizeParams", AuthorizationClassEnum.ENGINE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/dataEntryEngineModel/insert", AuthorizationClassEnum.ENGINE_EDIT);
        PATH_PERMISSION_MAP.put("/custom/dataEntryEngineModel/delete", AuthorizationClassEnum.ENGINE_EDIT);
        // This exact path is also white-listed, and the white list is checked first, so only a
        // variant such as its trailing-slash form reaches this entry.
        PATH_PERMISSION_MAP.put("/custom/engineParamDetailPojo/updateParamValue", AuthorizationClassEnum.ENGINE_EDIT);
        // A bare prefix key: any path under /custom/activiti/ without its own exact or white-list
        // entry, e.g. /custom/activiti/foo, needs ENGINE_EDIT.
        PATH_PERMISSION_MAP.put("/custom/activiti", AuthorizationClassEnum.ENGINE_EDIT);
        // Exact lookup runs before prefix scanning, so this path gets ENGINE_APPROVAL rather than
        // the ENGINE_EDIT of the /custom/activiti prefix.
        PATH_PERMISSION_MAP.put("/custom/activiti/showEngReview", AuthorizationClassEnum.ENGINE_APPROVAL);

        // 报告相关
        PATH_PERMISSION_MAP.put("/custom/benchmark/insertReport", AuthorizationClassEnum.REPORT_EDIT);
        PATH_PERMISSION_MAP.put("/custom/benchmark/startReportApproval", AuthorizationClassEnum.REPORT_EDIT);
        PATH_PERMISSION_MAP.put("/custom/benchmark/getReportAndTodoByCondition", AuthorizationClassEnum.REPORT_VIEW);
        PATH_PERMISSION_MAP.put("/custom/benchmark/getApprovalList", AuthorizationClassEnum.REPORT_APPROVAL);

        // 基础数据相关
        PATH_PERMISSION_MAP.put("/custom/responsible/import", AuthorizationClassEnum.BASIC_DATA_EDIT);
        PATH_PERMISSION_MAP.put("/custom/responsible/saveResponsiblePerson", AuthorizationClassEnum.BASIC_DATA_EDIT);
        PATH_PERMISSION_MAP.put("/custom/responsible/updateResponsiblePerson", AuthorizationClassEnum.BASIC_DATA_EDIT);
        PATH_PERMISSION_MAP.put("/custom/responsible/deleteResponsiblePerson", AuthorizationClassEnum.BASIC_DATA_EDIT);
        PATH_PERMISSION_MAP.put("/custom/permission", AuthorizationClassEnum.AUTH_EDIT);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // getServletPath excludes the context path and query string, so the keys are matched
        // against the path within the servlet mapping.
        String servletPath = request.getServletPath();
        String userId = runtimeAppContextService.getCurrentUserId();
        // Checked before the white list, so white-listed paths still need a logged-in user.
        if (userId == null || userId.isEmpty()) {
            // 用户未登录
            throw new CommonException("用户未登录或登录已过期");
        }

        // 白名单路径直接放行
        if (WHITE_LIST.contains(servletPath)) {
            // White-list matching is exact: /custom/activiti/getIsDirect/ is not listed, so it
            // falls to the /custom/activiti prefix and needs ENGINE_EDIT.
            return true;
        }

        // 查找所需权限
        AuthorizationClassEnum requiredPermission = findRequiredPermission(servletPath);

        // 如果路径不在权限映射表中，则默认放行
        if (requiredPermission == null) {
            // Paths that match no key need nothing beyond login.
            return true;
        }

        // 检查用户是否具有所需权限
        authService.checkUserAuthorization(userId, requiredPermission);
        // Reached only if checkUserAuthorization returns without throwing; a denial has to surface
        // as an exception.
        return true;
    }

    /**
     * Resolves the permission in three stages: exact key, then key as a path prefix, then a retry
     * with one trailing slash removed; null means no permission is required.
     */
    private AuthorizationClassEnum findRequiredPermission(String path) {
        // 精确匹配
        if (PATH_PERMISSION_MAP.containsKey(path)) {
            return PATH_PERMISSION_MAP.get(path);
        }

        // 前缀匹配（路径以前缀加 / 开头或与前缀完全一致才算匹配上）
        for (Map.Entry<String, AuthorizationClassEnum> entry : PATH_PERMISSION_MAP.entrySet()) {
            // The map is a HashMap, so when several keys prefix the path (e.g.
            // /custom/activiti/showEngReview/x), which one wins depends on iteration order, not on
            // key length.
            String prefix = entry.getKey();
            // Appending a slash keeps /custom/permissionList from matching /custom/permission,
            // while /custom/permission/list does match.
            if (path.startsWith(prefix + "/") || path.equals(prefix)) {
                return entry.getValue();
            }
        }

        // 尾部斜杠兜底：如果路径以 / 结尾，则尝试去掉再匹配一次
        if (path.endsWith("/")) {
            // Each call drops one slash and the path keeps shrinking, so recursion ends; "/"
            // becomes the empty string, which matches no key and yields null.
            String normalizedPath = path.substring(0, path.length() - 1);

            // 递归调用，复用精确与前缀匹配逻辑
            return findRequiredPermission(normalizedPath);
        }

        return null;
    }
}
