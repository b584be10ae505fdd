/*
 * Paged role query; a username or department that is never set stays an empty string, and paging
 * defaults to page 1 of 10.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class PreAndRolePageRequest {
    private String roleName;

    private String username = "";

    private String department = "";

    private Integer pageNum = 1;

    private Integer pageSize = 10;
}
