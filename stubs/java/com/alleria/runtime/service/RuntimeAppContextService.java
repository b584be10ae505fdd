/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.runtime.service;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The current request's context: the user from the X-User-Id header, the token from Authorization. */
@Service
public class RuntimeAppContextService {

    @Value("${apaas.single.tenantId}")
    private String tenantId;

    @Value("${apaas.single.appId}")
    private String appId;

    public String getCurrentUserId() {
        return header("X-User-Id");
    }

    public String getCurrentToken() {
        return header("Authorization");
    }

    public String getCurrentTenantId() {
        return tenantId;
    }

    public String getCurrentAppId() {
        return appId;
    }

    private static String header(String name) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes == null ? null : attributes.getRequest();
        return request == null ? null : request.getHeader(name);
    }
}
