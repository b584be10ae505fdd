/*
 * Holds the report filters; every field is boxed or a String, so any may be null.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class ReportRequest {
    private String modelName;
    private String plate;
    private String platform;
    private String series;
    private String projectName;
    private String productNumber;
    private String emission;
    private String burnType;
    /**
     * Bounds a capacity range; either Double may be null.
     */
    private Double engineCapacityMin;
    private Double engineCapacityMax;
}
