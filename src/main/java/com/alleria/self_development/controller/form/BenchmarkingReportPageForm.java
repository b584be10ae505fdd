/*
 * Carries the filters for searching benchmarking reports, one per report field such as title,
 * maker, model and project, together with the page number and page size wanted.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class BenchmarkingReportPageForm {
    private String title;

    private String manufacturerName;

    private String modelName;

    private String productNumber;

    private String module;

    private String plate;

    private String platform;

    private String series;

    private String marketSegment;

    private String projectName;

    private String projectNumber;

    private String status;

    private Integer pageNumber;

    private Integer pageSize;
}
