/*
 * Declares the approval workflow operations for engine parameter changes: starting a flow for a
 * model, showing flow data and records, approving, returning to a chosen node or back, sending
 * directly, cancelling and continuing a flow, and editing nodes and the flow title. Entry points
 * that take ids or forms sit alongside steps such as processApproval, processNextNode, updateTasks
 * and addNodeTodo, which take flow, node and parameter detail objects that are already loaded. The
 * @NotBlank and @Valid markers declare Bean Validation constraints on the arguments.
 */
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
    /**
     * Returns a list of flow data objects for the given model and user rather than a single flow.
     */
    List<ActivitiDataDTO> initiateApproval(String modelId, String userId);

    void startActiviti(ApprovalNodeRequest approvalNodeRequest);

    ActivitiDataAndRecordDTO showActivitiData(ShowActivitiDTO showActivitiData);

    String handleApproval(HandleApprovalDTO handleApprovalData);

    boolean getIsDirect(String flowId);

    ApprovalNodesDTO getApprovalUsers(@NotBlank String flowId);

    void directSendingApproval(@NotBlank String flowId,
                               @NotBlank String userId);

    List<String> getReturnNodes(@NotBlank String flowId);

    void handleReturnToNode(@Valid HandleReturnNodeForm handleReturnNodeForm);

    void handleReturn(@Valid HandleApprovalRequest handleApprovalRequest);

    /**
     * Takes the flow, its current node, the latest approval record and the parameter details, so
     * the caller must load all of these first.
     */
    void processApproval(EngineReviewListPojo flow, HandleApprovalDTO request,
                         ApprovalConfigPojo currentNode, ParamApprovalRecordPojo lastedRecord,
                         List<EngineParamDetailPojo> list);

    /**
     * The status is typed as a parameter value version enum, unlike the plain String status that
     * updateTasks takes.
     */
    void cancelProcess(EngineReviewListPojo flow, ApprovalConfigPojo node,
                       ParamValueVersionEnum status, String userId);

    void updateTasks(EngineReviewListPojo flow, String status, Integer enableReturn,
                     ApprovalConfigPojo currentNode);

    void processNextNode(EngineReviewListPojo flow, ApprovalConfigPojo currentNode,
                         String userId, List<EngineParamDetailPojo> list);

    void addNodeTodo(EngineReviewListPojo flow, ApprovalConfigPojo node,
                     String createBy, Integer enableReturn);

    void updateFlowTitle(@NotBlank String flowId,
                         @NotBlank String title);

    void continueApproval(@NotBlank String flowId,
                          @NotBlank String userId);

    List<String> getEditableNodes(@NotBlank String flowId);

    void updateNode(UpdateNodeForm updateNodeForm);

}
