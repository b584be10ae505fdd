package com.alleria.self_development.service;

import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.controller.request.ApprovalNodeRequest;
import com.alleria.self_development.domain.dto.ActivitiDataAndRecordDTO;
import com.alleria.self_development.domain.dto.ActivitiDataDTO;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.dto.HandleApprovalDTO;
import com.alleria.self_development.domain.dto.ShowActivitiDTO;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.EngineReviewListPojo;
import com.alleria.self_development.domain.pojo.ParamApprovalRecordPojo;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

public interface ActivitiProcessService {
    List<ActivitiDataDTO> initiateApproval(String engineListId, String userId);

    void startActiviti(ApprovalNodeRequest approvalNodeRequest);

    ActivitiDataAndRecordDTO showActivitiData(ShowActivitiDTO showActivitiData);

    String handleApproval(HandleApprovalDTO handleApprovalData);

    boolean getIsDirect(String id);

    ApprovalNodesDTO getApprovalUsers(@NotBlank String engineListId);

    void directSendingApproval(@NotBlank String engineListId,
                               @NotBlank String engineApprovalId);

    List<String> getReturnNodes(@NotBlank String engineListId);

    void handleReturnToNode(@Valid HandleReturnNodeForm handleReturnNodeForm);

    void handleReturn(@Valid HandleApprovalRequest handleApprovalRequest);

    void processApproval(EngineReviewListPojo engineReviewListPojo, HandleApprovalDTO handleApprovalData,
                         ApprovalConfigPojo approvalConfig, ParamApprovalRecordPojo approvalRecord,
                         List<EngineParamDetailPojo> paramDetailPojos);

    void cancelProcess(EngineReviewListPojo engineReviewListPojo, ApprovalConfigPojo approvalConfig,
                       ParamValueVersionEnum paramValueVersionEnum, String userId);

    void updateTasks(EngineReviewListPojo engineReviewListPojo, String engineApprovalId, Integer taskStatus,
                     ApprovalConfigPojo approvalConfig);

    void processNextNode(EngineReviewListPojo engineReviewListPojo, ApprovalConfigPojo nodeInfoMap,
                         String newNodeId, List<EngineParamDetailPojo> paramDetailPojos);

    void addNodeTodo(EngineReviewListPojo engineReviewListPojo, ApprovalConfigPojo approvalConfig,
                     String userId, Integer sequence);

    void updateFlowTitle(@NotBlank String engineListId,
                         @NotBlank String title);

    void continueApproval(@NotBlank String engineListId,
                          @NotBlank String engineApprovalId);

    List<String> getEditableNodes(@NotBlank String engineListId);

    void updateNode(UpdateNodeForm updateNodeForm);

}
