/*
 * Bundles a model's parameter rows and approval node list with the flow, user, comment and process
 * title.
 */
package com.alleria.self_development.controller.request;

import com.alleria.self_development.domain.dto.ApprovalNodeDTO;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;

import java.util.List;

import lombok.Data;

@Data
public class ApprovalNodeRequest {

    private String modelId;

    private String flowId;

    /**
     * Parameter rows sent along with the flow.
     */
    private List<EngineParamDetailPojo> paramList;

    private List<ApprovalNodeDTO> nodeList;

    private String userId;

    /**
     * Free-text remark; no field in this request carries validation constraints.
     */
    private String comment;

    private String processTitle;

}
