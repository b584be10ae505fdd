package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.dto.ApprovalNodeDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 启动审批流程请求
 */
@Data
public class StartApprovalRequest {

    /** 用户唯一标识 必填 */
    @NotBlank(message = "用户不能为空")
    private String userId;

    /** 流程标题 必填 */
    @NotBlank(message = "流程标题不能为空")
    private String processTitle;

    /** 模板行ID 必填 */
    @NotBlank(message = "请选择审核内容")
    private String templateRowId;

    /**
     * 审批环节列表 必填
     */
    @NotEmpty(message = "环节不能为空")
    private List<ApprovalNodeDTO> nodeList;

    /** 审核说明 可不填 */
    private String explanation;


}
