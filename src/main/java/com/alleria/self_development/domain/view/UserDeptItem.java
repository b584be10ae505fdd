/*
 * Pairs a username with the ids of its departments.
 */
package com.alleria.self_development.domain.view;

import java.util.List;

import lombok.Data;

@Data
public class UserDeptItem {
    private String username;

    private List<String> departmentIds;
}
