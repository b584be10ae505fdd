/*
 * Maps approval-flow actions under /custom/activiti onto ActivitiProcessService, and maps the
 * review to-do list and withdrawal onto EngineReviewListService. Each handler passes its query
 * parameters or JSON body straight to one service call and wraps the result, if any, in
 * Response.ok(). Exceptions from the services are not caught here, so failures leave as exceptions
 * rather than as a failed Response. The two handlers that take a BindingResult turn the first
 * field validation error into a CommonException before the service runs. The controller keeps no
 * state of its own between calls.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.controller.request.ApprovalNodeRequest;
import com.alleria.self_development.controller.request.EngineReviewListRequest;
import com.alleria.self_development.domain.dto.ActivitiDataAndRecordDTO;
import com.alleria.self_development.domain.dto.ActivitiDataDTO;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.dto.HandleApprovalDTO;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.dto.ShowActivitiDTO;
import com.alleria.self_development.domain.pojo.EngineReviewListPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ActivitiProcessService;
import com.alleria.self_development.service.EngineReviewListService;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/activiti")
public class ActivitiProcessController {

    @Resource
    private ActivitiProcessService activitiProcessService;

    @Resource
    private EngineReviewListService engineReviewListService;

    /**
     * 用于再次提交审批
     *
     * @param flowId flowId
     * @param userId 操作用户
     * @return 成功
     */
    @GetMapping("/continueApproval")
    public Response continueApproval(@NotBlank @RequestParam String flowId, @NotBlank @RequestParam String userId) {
        // The service returns nothing, so success is signalled only by reaching Response.ok().
        this.activitiProcessService.continueApproval(flowId, userId);
        return Response.ok();
    }

    /**
     * 获取可编辑的流程节点
     *
     * @param flowId flowId
     */
    @GetMapping("/getEditableNodes")
    public Response getEditableNodes(@NotBlank @RequestParam String flowId) {
        // The node names are passed through unchanged, so an empty result is sent as an empty
        // array.
        List<String> nodes = this.activitiProcessService.getEditableNodes(flowId);
        return Response.ok().data(nodes);
    }

    /**
     * 更新流程节点
     *
     * @param form 表单
     * @return 结果
     */
    @PostMapping("/updateNode")
    public Response updateNode(@RequestBody UpdateNodeForm form) {
        // The JSON body binds to UpdateNodeForm without @Valid, so no bean validation runs before
        // the service call.
        this.activitiProcessService.updateNode(form);
        return Response.ok();
    }

    /**
     * 更新流程标题
     *
     * @param flowId flowId
     * @param title  新标题
     * @return 空
     */
    @GetMapping("/updateFlowTitle")
    public Response updateFlowTitle(@NotBlank @RequestParam String flowId, @NotBlank @RequestParam String title) {
        // Both flowId and title arrive as query parameters, so a title with reserved URL
        // characters must be encoded by the caller.
        this.activitiProcessService.updateFlowTitle(flowId, title);
        return Response.ok();
    }

    /**
     * 用于发起审批
     *
     * @param modelID 定义数据模型编号
     * @param userID  发起人id
     * @return msg 操作反馈
     */
    @GetMapping("/initiateApproval")
    public Response initiateApproval(@RequestParam("modelID") String modelID, @RequestParam("userID") String userID) {
        // The parameter names are fixed as modelID and userID with this exact casing. The
        // service's list of ActivitiDataDTO is sent back as data.
        List<ActivitiDataDTO> changes = this.activitiProcessService.initiateApproval(modelID, userID);
        return Response.ok().data(changes);
    }

    /**
     * 用于提交审批
     *
     * @param approvalNodeRequest 审批节点信息
     * @return 返回处理结果
     */
    @PostMapping("/startActiviti")
    public Response startActiviti(@NotBlank(message = "审批节点请求对象不能为空") @RequestBody ApprovalNodeRequest approvalNodeRequest) {
        this.activitiProcessService.startActiviti(approvalNodeRequest);
        return Response.ok();
    }

    /**
     * 用于在编辑弹窗中展示活动节点具体数据
     *
     * @param showActivitiDTO 展示审批流实体类
     * @return 返回处理结果
     */
    @PostMapping("/showActiviti")
    public Response showActiviti(@RequestBody ShowActivitiDTO showActivitiDTO) {
        // Node data and its records come back together in one ActivitiDataAndRecordDTO, so the
        // edit dialog needs a single call.
        ActivitiDataAndRecordDTO activitiDataAndRecordDTO = this.activitiProcessService.showActivitiData(showActivitiDTO);
        return Response.ok().data(activitiDataAndRecordDTO);

    }

    /**
     * 处理节点审批接口，无论通过/驳回都调用此接口
     *
     * @param handleApprovalDTO 用户handle审批请求对象
     * @return 操作反馈
     */
    @PostMapping("/handleApproval")
    public Response handleApproval(@RequestBody HandleApprovalDTO handleApprovalDTO) {
        // Approve and reject share this path, and the service tells them apart from the DTO. Its
        // message string is returned as data.
        String msg = this.activitiProcessService.handleApproval(handleApprovalDTO);
        return Response.ok().data(msg);
    }

    /**
     * 查询用户工程审批待办事项
     *
     * @param engineReviewListRequest 请求对象
     * @return 返回页面数据
     */
    @PostMapping("/showEngReview")
    public Response showEngReview(@RequestBody EngineReviewListRequest engineReviewListRequest) {
        // Paging and user filtering are handled by the service from the request object, and the
        // page wrapper is returned whole.
        PageResultDTO<EngineReviewListPojo> reviews = this.engineReviewListService.selectEngineReviewListByUserId(engineReviewListRequest);
        return Response.ok().data(reviews);
    }

    /**
     * 用于撤回审批接口
     *
     * @param approvalId 发起撤回请求的审批id
     * @return 操作反馈
     */
    @GetMapping("/returnApproval")
    public Response returnApproval(@RequestParam("approvalId") String approvalId) {
        // Withdrawal goes through EngineReviewListService rather than ActivitiProcessService. Its
        // feedback message is returned as data.
        String msg = this.engineReviewListService.returnApproval(approvalId);
        return Response.ok().data(msg);

    }

    /**
     * 查询是否直接发送审批
     *
     * @param flowId 流程实例id
     * @return 是否是直接模式
     */
    @GetMapping("/getIsDirect")
    public Response getIsDirect(@RequestParam String flowId) {
        // The boolean is always sent as data, so false comes back as a successful response, not as
        // an error.
        boolean flag = this.activitiProcessService.getIsDirect(flowId);
        return Response.ok().data(flag);
    }

    /**
     * 查询评估流程审批人
     *
     * @param templateId 模版id
     * @return 节点信息
     */
    @GetMapping("/getApprovalUsers")
    public Response getApprovalUsers(@NotBlank @RequestParam String templateId) {
        // Nodes are looked up by template id, unlike the other flow queries here, which take a
        // flow id.
        ApprovalNodesDTO nodes = this.activitiProcessService.getApprovalUsers(templateId);
        return Response.ok().data(nodes);
    }

    /**
     * 直接发送审批
     *
     * @param flowId 流程实例id
     * @param userId 操作用户
     * @return 直接发送审批
     */
    @GetMapping("/directSendingApproval")
    public Response directSendingApproval(@RequestParam @NotBlank String flowId, @RequestParam @NotBlank String userId) {
        // Takes the same flowId and userId pair as continueApproval and returns no data on
        // success.
        this.activitiProcessService.directSendingApproval(flowId, userId);
        return Response.ok();
    }

    /**
     * 查询驳回节点
     *
     * @param flowId flowId
     * @return result
     */
    @GetMapping("/getReturnNodes")
    public Response getReturnNodes(@NotBlank String flowId) {
        // flowId has no @RequestParam, so Spring binds it from the same-named query parameter and
        // passes null when it is absent.
        List<String> result = this.activitiProcessService.getReturnNodes(flowId);
        return Response.ok().data(result);
    }

    /**
     * 驳回至指定节点
     *
     * @param form form
     */
    @PostMapping("/handleReturnToNode")
    public Response handleReturnToNode(@RequestBody @Valid HandleReturnNodeForm form, BindingResult bindingResult) {
        // Because a BindingResult follows the @Valid body, Spring reports validation failures here
        // instead of rejecting the request. This check is what keeps an invalid form from reaching
        // the service.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                // Throwing inside forEach stops the loop, so only the first field error's default
                // message reaches the client.
                throw new CommonException(error.getDefaultMessage());
            });
        }
        this.activitiProcessService.handleReturnToNode(form);
        return Response.ok();
    }

    /**
     * 驳回节点
     */
    @PostMapping("/handleReturn")
    public Response handleReturn(@RequestBody @Valid HandleApprovalRequest request, BindingResult bindingResult) {
        // Applies the same first-error validation gate as handleReturnToNode, here to
        // HandleApprovalRequest.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Uses HandleApprovalRequest, the same request type the benchmark controller uses for its
        // approval and rejection calls.
        this.activitiProcessService.handleReturn(request);
        return Response.ok();
    }


}
