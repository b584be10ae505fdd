/*
 * Declares the template approval workflow: starting a flow, continuing it or sending it directly,
 * listing and handling approvals, returning a flow either outright or to a chosen node, and
 * editing nodes and the flow title. A flow is identified by a string flow id and moves through
 * ApprovalConfigPojo nodes. The handlers take request forms, while the lower-level steps take
 * already loaded flow, node and record objects, so a caller must load those objects before
 * invoking them.
 */
package com.alleria.self_development.service;

import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.controller.form.ApprovalAndParameterForm;
import com.alleria.self_development.controller.form.ApprovalFlowForm;
import com.alleria.self_development.controller.form.ApprovalListForm;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.StartApprovalRequest;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.ApprovalFlowPojo;
import com.alleria.self_development.domain.pojo.ApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.TemplateChangeView;
import com.alleria.self_development.domain.view.TodoAndTemplateView;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * 模版审批
 */
public interface TemplateApprovalService {

    /**
     * 开始审批
     * @param request
     * @return
     */
    String startApproval(StartApprovalRequest request);

    /**
     * 继续审核
     * @param userId
     * @param flowId
     */
    void continueApproval(@NotBlank String flowId, @NotBlank String userId);


    /**
     * 直接发起
     * @param userId
     * @param flowId
     */
    void directSendingApproval(@NotBlank String flowId, @NotBlank String userId);
    
    /**
     * 获取审核列表
     * @param approvalListForm
     * @return
     */
    PageQueryResult<TodoAndTemplateView> getApprovalList(ApprovalListForm approvalListForm);

    /**
     * 处理审核
     * @param request 请求
     */
    void handleApproval(HandleApprovalRequest request);

    /**
     * 获取模板审核的修改部分
     * @param form 请求
     * @return 请求结果
     */
    PageQueryResult<TemplateChangeView> getTemplateChanges(@Valid ApprovalAndParameterForm form);

    /**
     * 获取审批流程，通过流程id
     * @param approvalFlowForm 请求表单
     * @return 审批流程节点信息
     */
    ApprovalFlowNodeView getApprovalProcess(@Valid ApprovalFlowForm approvalFlowForm);

    /**
     * 不通过
     * @param form
     */
    void handleReturn(@Valid HandleApprovalRequest form);

    /**
     * Takes its own form type, unlike handleReturn, which reuses HandleApprovalRequest.
     */
    void handleReturnToNode(@Valid HandleReturnNodeForm handleReturnNodeForm);

    /**
     * Works on objects the caller has already loaded: the flow, the current node's configuration
     * and the approval record, together with the request form.
     */
    void processApprovalLogic(ApprovalFlowPojo flow, HandleApprovalRequest request,
                              ApprovalConfigPojo currentNode, ApprovalRecordPojo lastedRecord);

    /**
     * The status and user id are plain strings. Because the method returns nothing, a failure
     * can only surface as an exception.
     */
    void cancelProcess(ApprovalFlowPojo flow, ApprovalConfigPojo node,
                       String status, String userId);

    void processNextNode(ApprovalFlowPojo flow, ApprovalConfigPojo currentNode, String userId);

    /**
     * Returns a primitive boolean for the given flow's current node, so it cannot report an
     * unknown state as null.
     */
    boolean checkNodeComplete(ApprovalFlowPojo flow, ApprovalConfigPojo currentNode);

    /**
     * enableReturn is a boxed Integer whose codes are defined by the implementation.
     */
    void updateTasks(ApprovalFlowPojo flow, String status, Integer enableReturn, ApprovalConfigPojo currentNode);

    /**
     * enableReturn is a boxed Integer, and template is passed along with the flow and the next
     * node.
     */
    void addNodeTodo(ApprovalFlowPojo flow, ApprovalConfigPojo nextNode, TemplatePojo template, String createBy, Integer enableReturn);

    /**
     * Node identifiers for the flow come back as strings.
     */
    List<String> getReturnNodes(@NotBlank String flowId);

    ApprovalNodesDTO getApprovalUsers(@NotBlank String flowId);

    /**
     * Returns a primitive boolean, so a missing flow must map to true, to false, or to an
     * exception.
     */
    boolean getIsDirect(String flowId);

    void updateFlowTitle(String flowId, String flowTitle);

    List<String> getEditableNodes(@NotBlank String flowId);

    /**
     * updateNode and updateNodeConfig take the same UpdateNodeForm, and which fields each one
     * applies is defined by the implementation.
     */
    void updateNode(UpdateNodeForm updateNodeForm);

    void updateNodeConfig(UpdateNodeForm updateNodeForm);

}
