/*
 * Holds one engine model's descriptive attributes with its list of parameter detail records;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.alleria.self_development.domain.view;

import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;

import java.util.List;

import lombok.Data;

@Data
public class AnalysisModelParamterView {
    List<EngineParamDetailPojo> pojos;
    private String modelID;
    private String modelName;
    private String productNumber;
    private String plate;
    private String platform;
    private String series;
    private String projectName;
    private String projectNumber;
    private String emission;
    private String burnType;
    private String engineCapacity;
}
