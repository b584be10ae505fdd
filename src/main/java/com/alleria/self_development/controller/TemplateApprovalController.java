/*
 * Drives the template approval workflow under /custom/approval. It covers starting a flow, direct
 * sending, handling and returning approval steps, editing nodes and titles, and reading to-do
 * lists, changes and the flow diagram. Every handler except the user search delegates to
 * TemplateApprovalService, keyed by flowId or templateId; the user search queries the system view
 * getUserAndDept directly. Handlers with validated forms or bodies throw a CommonException with
 * the first field error's message before any service call. The others return Response.ok() once
 * the service returns without throwing.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.ApprovalAndParameterForm;
import com.alleria.self_development.controller.form.ApprovalFlowForm;
import com.alleria.self_development.controller.form.ApprovalListForm;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.StartApprovalRequest;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.DepartmentUserView;
import com.alleria.self_development.domain.view.TemplateChangeView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.TemplateApprovalService;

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

/**
 * @Description 模板审批流程
 */
@RestController
@RequestMapping("/custom/approval")
public class TemplateApprovalController {

    /**
     * Carries all workflow operations; this controller only checks input and wraps results.
     */
    @Resource
    private TemplateApprovalService templateApprovalService;
    /**
     * Used only by getUsersByCondition for the direct user search.
     */
    @Resource
    private BusinessDatabase bd;

    /**
     * 模板转审工作流程继续
     *
     * @param flowId 流程Id
     * @param userId userId
     * @return Response
     */
    @GetMapping("/continueApproval")
    public Response continueApproval(@NotBlank @RequestParam String flowId, @NotBlank @RequestParam String userId) {
        // Success is signalled by Response.ok() with no data; failures surface as exceptions
        // thrown from the service.
        templateApprovalService.continueApproval(flowId, userId);
        return Response.ok();
    }

    /**
     * 获取  允许修改的节点
     *
     * @param flowId flowId
     * @return nodes
     */
    @GetMapping("/getEditableNodes")
    public Response getEditableNodes(@NotBlank @RequestParam String flowId) {
        // The string list comes straight from the service; updateNode below receives node edits.
        List<String> nodes = templateApprovalService.getEditableNodes(flowId);
        return Response.ok().data(nodes);
    }


    /**
     * 更新节点
     *
     * @param form UpdateNodeForm
     * @return Response
     */
    @PostMapping("/updateNode")
    public Response updateNode(@RequestBody UpdateNodeForm form) {
        // The form has no @Valid, so no bean validation runs before the service call.
        templateApprovalService.updateNode(form);
        return Response.ok();
    }

    /**
     * 更新流程标题
     *
     * @param flowId flowId
     * @param title   title
     * @return Response
     */
    @GetMapping("/updateFlowTitle")
    public Response updateFlowTitle(@NotBlank @RequestParam String flowId, @NotBlank @RequestParam String title) {
        templateApprovalService.updateFlowTitle(flowId, title);
        return Response.ok();
    }


    /**
     * 查询当前的流程是否为直发审批流程
     *
     * @param flowId flowId
     * @return Response
     */
    @GetMapping("/getIsDirect")
    public Response getIsDirect(@RequestParam String flowId) {
        // Returns a bare boolean as data telling whether this flow is a direct-send approval, the
        // kind started by directSendingApproval.
        boolean flag = templateApprovalService.getIsDirect(flowId);
        return Response.ok().data(flag);
    }

    /**
     * 获取模型工作流审批人员
     *
     * @param templateId templateId
     * @return Response
     */
    @GetMapping("/getApprovalUsers")
    public Response getApprovalUsers(@NotBlank @RequestParam String templateId) {
        // The approval users for the template come back grouped in one ApprovalNodesDTO built by
        // the service.
        ApprovalNodesDTO nodes = templateApprovalService.getApprovalUsers(templateId);
        return Response.ok().data(nodes);
    }

    /**
     * 根据姓名查询用户
     *
     * @param name 姓名
     * @return Response
     */
    @GetMapping("/getUsersByCondition")
    public Response getUsersByCondition(@RequestParam String name) {
        // Runs the getUserAndDept view with a like filter on username, so a partial name returns
        // the users whose username matches, with their department data.
        List<DepartmentUserView> users = bd.getSystemDatabase()
                .viewQueryMode(true)
                .view("getUserAndDept")
                .like("username", name)
                .doQuery(DepartmentUserView.class);
        return Response.ok().data(users);
    }

    /**
     * 开始审批流程
     *
     * @param request StartApprovalRequest
     * @return Response
     */
    @PostMapping("/startApproval")
    public Response startApproval(@RequestBody @Valid StartApprovalRequest request,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The value returned by startApproval is sent back as data, unlike the other
        // state-changing handlers, which return an empty ok.
        return Response.ok().data(templateApprovalService.startApproval(request));
    }

    /**
     * 模板审批直发
     *
     * @param templateId templateId
     * @param userId userId
     * @return Response
     */
    @GetMapping("/directSendingApproval")
    public Response directSendingApproval(@RequestParam @NotBlank String templateId, @RequestParam @NotBlank String userId) {
        // Both ids are required query parameters, and the service performs the whole direct send.
        templateApprovalService.directSendingApproval(templateId, userId);
        return Response.ok();
    }

    /**
     * 模板转审部件待办审批列表
     *
     * @param form ApprovalListForm
     * @return flag
     */
    @GetMapping("/getApprovalList")
    public Response getApprovalList(@Valid ApprovalListForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // For this GET the form is bound from query parameters, and the service's list result is
        // returned as data.
        return Response.ok().data(templateApprovalService.getApprovalList(form));
    }

    /**
     * 提交待办审批
     *
     * @param request 请求实体
     * @return flag
     */
    @PostMapping("/handleApproval")
    public Response handleApproval(@RequestBody @Valid HandleApprovalRequest request,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The same HandleApprovalRequest type also drives handleReturn below; the endpoint called
        // decides which service operation runs.
        templateApprovalService.handleApproval(request);
        return Response.ok();
    }

    /**
     * 获取可返回的节点
     *
     * @param flowId flowId
     * @return list
     */
    @GetMapping("/getReturnNodes")
    public Response getReturnNodes(@NotBlank String flowId) {
        // flowId is bound as a plain query parameter; the returned strings are the nodes the
        // service offers for handleReturnToNode.
        List<String> result = templateApprovalService.getReturnNodes(flowId);
        return Response.ok().data(result);
    }

    /**
     * 处理返回指定的节点
     *
     * @param form HandleReturnNodeForm
     * @return Response
     */
    @PostMapping("/handleReturnToNode")
    public Response handleReturnToNode(@RequestBody @Valid HandleReturnNodeForm form,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        templateApprovalService.handleReturnToNode(form);
        return Response.ok();
    }

    /**
     * 模板转审审批返回
     *
     * @param request HandleApprovalRequest
     * @return Response
     */
    @PostMapping("/handleReturn")
    public Response handleReturn(@RequestBody @Valid HandleApprovalRequest request,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        templateApprovalService.handleReturn(request);
        return Response.ok();
    }

    /**
     * 获取模板转审的审批内容
     *
     * @param form ApprovalAndParameterForm
     * @return list
     */
    @GetMapping("/getTemplateChanges")
    public Response getTemplateChanges(@Valid ApprovalAndParameterForm form,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw  new CommonException(error.getDefaultMessage());
            });
        }
        // Returns a PageQueryResult page of TemplateChangeView rows that the service builds from
        // the form.
        PageQueryResult<TemplateChangeView> result = templateApprovalService.getTemplateChanges(form);
        return Response.ok().data(result);
    }

    /**
     * 根据审批实例id查询审批流程图
     *
     * @param form ApprovalFlowForm
     * @return ApprovalFlowView
     */
    @GetMapping("/getApprovalProcess")
    public Response getApprovalProcess(@Valid ApprovalFlowForm form,BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The diagram is returned as a single ApprovalFlowNodeView for the approval instance named
        // in the form.
        ApprovalFlowNodeView approvalFlowView = templateApprovalService.getApprovalProcess(form);
        return Response.ok().data(approvalFlowView);
    }
}
