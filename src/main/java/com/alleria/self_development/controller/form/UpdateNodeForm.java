package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.dto.ApprovalNodeDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 更新流程环节实体
 */
@Data
public class UpdateNodeForm {
    /**
     * 标题
     */
    private String title;

    /**
     * 用户Id
     */
    @NotBlank(message = "用户不能为空")
    private String userId;

    /**
     * 流程Id
     */
    @NotBlank(message = "流程不能为空")
    private String flowId;

    /**
     * 环节列表
     */
    @NotEmpty(message = "环节不能为空")
    private List<ApprovalNodeDTO> nodeList;
}
