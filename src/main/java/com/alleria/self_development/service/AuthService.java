/*
 * Declares two void checks on a user: one by authorization class and one by permission name.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.domain.enums.AuthorizationClassEnum;

public interface AuthService {
    void   checkUserAuthorization(String userId, AuthorizationClassEnum authorizationClass);
    void   checkUserHasPermission(String userId, String permissionName);
}
