/*
 * Holds a role ID, permission path, integer parameter and user ID.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class RolePerJoinRequest {
    private String roleId;

    private String permissionPath;

    private Integer parameterPer;

    private String userId;
}
