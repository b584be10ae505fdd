/*
 * Describes a parameter table submitted for platform approval: its model, applicant, status text,
 * target node and approvers, with no validation.
 */
package com.alleria.self_development.controller.request;

import java.util.List;

import lombok.Data;

@Data
public class ApprovalByPlatformRequest {
    /**
     * 参数表ID
     */
    private String documentID;

    /**
     * 机型ID
     */
    private String modelID;

    /**
     * 申请人
     */
    private String applicant;

    /**
     * 状态描述
     */
    private String statusDescription;

    /**
     * 提交的节点
     */
    private String nodeName;

    /**
     * 提交的审批人
     */
    private List<String> approverPersons;
}
