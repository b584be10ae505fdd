/*
 * Holds an app access token and its metadata.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class AppTokenDTO {
    /**
     * Lombok derives getAccess_token and setAccess_token from this name.
     */
    private String access_token;
    private String tokenType;
    private Integer expiresIn;
    private String scope;
    private String tenantId;
    private String appId;
    private String jti;
}
