/*
 * Holds the data submitted to save a benchmarking report and start its approval: descriptive
 * report fields, an optional file URL and name, and the approval process data. Bean Validation
 * rejects the form when title, processTitle or userId is blank, or when nodeList is null or empty;
 * every other field may be left out. Lombok's @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.dto.ApprovalNodeDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 保存标杆报告
 **/
@Data
public class SaveBenchmarkingReportForm {

    /**
     * 标题，必填
     */
    @NotBlank(message = "标题不能为空")
    private String title;

    /**
     * 主机厂名称
     */
    private String manufacturerName;

    /**
     * 车型名称
     */
    private String modelName;

    /**
     * 所属模块
     */
    private String module;

    /**
     * 主机厂简称
     */
    private String manufacturerAbbreviation;

    /**
     * 车型简称
     */
    private String modelAbbreviation;

    /**
     * 产品编号
     */
    private String productNumber;

    private String plate;

    /**
     * 平台
     */
    private String platform;

    /**
     * 系列
     */
    private String series;

    /**
     * 细分市场
     */
    private String marketSegment;

    /**
     * 项目名称
     */
    private String projectName;

    /**
     * 项目编号
     */
    private String projectNumber;

    /**
     * 子系统
     */
    private String subsystem;

    /**
     * 部件名称
     */
    private String partsName;

    /**
     * 流程标题，必填
     */
    @NotBlank(message = "流程标题不能为空")
    private String processTitle;

    /**
     * 审批环节列表
     */
    @NotEmpty(message = "环节不能为空")
    private List<ApprovalNodeDTO> nodeList;

    /**
     * 审核原因 可不填
     */
    private String explanation;

    /**
     * 发起人用户唯一标识
     */
    @NotBlank(message = "发起人不能为空")
    private String userId;

    /**
     * 文件url
     */
    private String fileUrl;

    /**
     * 文件名
     */
    private String fileName;

}
