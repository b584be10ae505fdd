/*
 * Carries the new values for an existing benchmarking report, which is identified by reportId,
 * together with its descriptive fields and the stored file's URL and name. Only reportId and
 * userId are constrained: when the form is validated, @NotBlank rejects either one if it is null,
 * empty or whitespace-only, each with its own message. Every other field may be null.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Lombok generates accessors for every field, plus equals and hashCode that compare all of them.
 */
@Data
public class UpdateBenchmarkingReportForm {
    /**
     * 报告Id
     */
    @NotBlank(message = "原对标报告不能为空")
    private String reportId;

    /**
     * 标题
     */
    private String title;

    /**
     * 厂商
     */
    private String manufacturerName ;

    /**
     * 车型
     */
    private String modelName ;

    /**
     * 厂商简称
     */
    private String manufacturerAbbreviation ;

    /**
     * 车型简称
     */
    private String modelAbbreviation ;

    /**
     * 产品编号
     */
    private String productNumber ;

    /**
     * 模块
     */
    private String module ;

    /**
     * 板块
     */
    private String plate ;

    /**
     * 平台
     */
    private String platform ;

    /**
     * 系列
     */
    private String series;

    /**
     * 细分市场
     */
    private String marketSegment ;

    /**
     * 项目名称
     */
    private String projectName ;

    /**
     * 项目编号
     */
    private String projectNumber ;

    /**
     * 子系统
     */
    private String subsystem ;

    /**
     * 部件名称
     */
    private String partsName ;


    /**
     * 上传文件后获取存储的URL
     */
    private String fileUrl ;

    /**
     * 上传文件的名称
     */
    private String fileName ;

    /**
     * 发起人
     */
    @NotBlank(message = "发起人不能为空")
    private String userId ;



}
