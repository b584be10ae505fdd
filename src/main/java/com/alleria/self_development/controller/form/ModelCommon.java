/*
 * Groups a list of subsystem entries under a common name and id.
 */
package com.alleria.self_development.controller.form;

import java.util.List;

import lombok.Data;

@Data
public class ModelCommon {
    List<ModelCommonItem> subsystems;
    private String commonName;
    private String commonId;
}
