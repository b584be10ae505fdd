package com.alleria.self_development.controller.request;

import com.alleria.self_development.domain.dto.EngineParamDetailDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 分发模型请求
 */
@Data
public class DistributeRequest {
    /**
     * 模型ID
     */
    @NotBlank(message = "模型ID不能为空")
    private String modelId;

    /**
     * 参数详情列表
     */
    @NotEmpty(message = "参数详情列表不能为空")
    private List<EngineParamDetailDTO> paramDetailPojosAll;

    /**
     * 用户ID
     */
    @NotBlank(message = "用户ID不能为空")
    private String userID;

}
