/*
 * One model entry in a comparison export, tied to a parameter version.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class ModelItem {
    private String modelId;
    private String parameterVersion;
}
