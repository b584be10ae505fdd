/*
 * Role details to create: name, code, description and the acting userId.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class ModelRolesRequest {
    private String roleName;

    private String roleCode;

    private String roleDescription;

    private String userId;
}
