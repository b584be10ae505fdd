/*
 * Carries one menu permission entry with its subsystem, part, path, parameter permission and admin
 * flag; Lombok supplies accessors and both constructors.
 */
package com.alleria.self_development.domain.view;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MenuParamView {
    private String id;
    private String subsystem;
    private String partsName;
    private String permissionPath;
    private String parameterPer;
    private Integer isAdmin;
}
