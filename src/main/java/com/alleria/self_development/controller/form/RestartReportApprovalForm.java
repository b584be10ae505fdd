package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.dto.ApprovalNodeDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 重启报告审批表单类
 * 该类用于在发起重启报告审批时，封装提交的审批数据
 * 包含审批所需的报告信息、流程标题、审批节点列表以及发起人信息等字段
 * 同时使用 Bean Validation 注解对关键字段进行非空校验，确保提交数据的有效性
 *
 * 字段说明：
 *   title: 报告标题
 *   manufacturerName: 厂商名称
 *   modelName: 型号名称
 *   manufacturerAbbreviation: 厂商缩写，用于简化厂商名称的标识
 *   modelAbbreviation: 型号缩写，用于简化型号名称的标识
 *   productNumber: 产品编号
 *   module: 模块，描述报告针对的具体模块
 *   plate: 板块，描述报告针对的具体板块
 *   platform: 平台，描述报告针对的具体平台
 *   series: 系列，描述报告针对的具体系列
 *   marketSegment: 市场分类，描述报告针对的具体市场分类
 *   projectName: 项目名称，描述报告针对的具体项目
 *   projectNumber: 项目编号，描述报告针对的具体项目
 *   fileUrl: 文件 URL，指向重启报告文件的存储地址
 *   reportId: 报告ID，必填字段
 *   processTitle: 流程标题，用于描述审批流程的具体内容或目的，必填字段
 *   nodeList: 节点列表，审批流程的各个环节，必填字段
 *   explanation: 说明，描述重启报告的详细说明或备注
 *   userId: 用户ID，标识发起审批的用户，必填字段
 */
@Data
public class RestartReportApprovalForm {
    
    /** 
     * 报告标题
     */
    private String title;

    /** 
     * 厂商名称
     */
    private String manufacturerName;

    /** 
     * 型号名称
     */
    private String modelName;

    /**
     * 厂商缩写，用于简化厂商名称的标识
     */
    private String manufacturerAbbreviation;

    /**
     * 型号缩写，用于简化型号名称的标识
     */
    private String modelAbbreviation;

    /** 
     * 产品编号
     */
    private String productNumber;

    /**
     * 模块，描述报告针对的具体模块
     */
    private String module;

    /**
     * 板块，描述报告针对的具体板块
     */
    private String plate;

    /**
     * 平台，描述报告针对的具体平台
     */
    private String platform;

    /**
     * 系列，描述报告针对的具体系列
     */
    private String series;

    /**
     * 市场分类，描述报告针对的具体市场分类
     */
    private String marketSegment;

    /**
     * 项目名称，描述报告针对的具体项目
     */
    private String projectName;

    /**
     * 项目编号，描述报告针对的具体项目
     */
    private String projectNumber;

    /** 
     * 文件 URL，指向重启报告文件的存储地址
     */
    private String fileUrl;

    /** 
     * 报告ID，必填字段
     */
    @NotBlank(message = "报告不能为空")
    private String reportId;

    /** 
     * 流程标题，用于描述审批流程的具体内容或目的
     */
    @NotBlank(message = "流程标题不能为空")
    private String processTitle;

    /** 
     * 节点列表，审批流程的各个环节
     */
    @NotEmpty(message = "环节不能为空")
    private List<ApprovalNodeDTO> nodeList;

    /** 
     * 说明，描述重启报告的详细说明或备注
     */
    private String explanation;

    /** 
     * 用户ID，标识发起审批的用户
     */
    @NotBlank(message = "发起人不能为空")
    private String userId;
}
