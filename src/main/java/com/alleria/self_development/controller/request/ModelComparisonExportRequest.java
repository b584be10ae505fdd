/*
 * Selects the models, subsystem parts and parameters for a comparison export.
 */
package com.alleria.self_development.controller.request;

import java.util.List;

import lombok.Data;

@Data
public class ModelComparisonExportRequest {
    String userID;
    List<ModelItem> modelIds;
    List<String> subsystemParts;
    List<String> parameterIds;
}
