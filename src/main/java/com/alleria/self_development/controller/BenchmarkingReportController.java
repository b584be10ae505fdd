/*
 * Maps the benchmarking report lifecycle under /custom/benchmark onto BenchmarkingReportService.
 * This covers uploading attachments and saving a report. It also covers starting, restarting,
 * directly sending, approving and rejecting its approval flow. Reports can be updated, deleted and
 * queried, along with to-do and done lists. Every handler makes one service call and wraps its
 * result in Response.ok(), some with a fixed success message. Handlers taking a BindingResult
 * first turn the first field validation error into a CommonException, so an invalid form never
 * reaches the service. The controller itself stores nothing between calls.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.controller.form.ApprovalListForm;
import com.alleria.self_development.controller.form.ApprovalPersonForm;
import com.alleria.self_development.controller.form.BenchmarkingReportPageForm;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.RestartReportApprovalForm;
import com.alleria.self_development.controller.form.SaveBenchmarkingReportForm;
import com.alleria.self_development.controller.form.UpdateBenchmarkingReportForm;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.pojo.BenchmarkingReportPojo;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.TodoAndReportView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.BenchmarkingReportService;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/custom/benchmark")
public class BenchmarkingReportController {

    @Resource
    private BenchmarkingReportService benchmarkingReportService;


    /**
     * 用于再次提交审批
     *
     * @param flowId   flowId
     * @param userId 操作用户
     * @return 成功
     */
    @GetMapping("/continueApproval")
    public Response continueApproval(@NotBlank @RequestParam String flowId, @NotBlank @RequestParam String userId) {
        // Mirrors the activiti controller's continueApproval but routes through
        // BenchmarkingReportService.
        this.benchmarkingReportService.continueApproval(flowId, userId);
        return Response.ok();
    }


    /**
     * 上传附件
     *
     * @param file 附件
     * @param createBy 创建人
     * @return 文件路径
     */
    @PostMapping("/uploadFile")
    public Response uploadFile(@NotNull @RequestPart MultipartFile file, @NotBlank @RequestPart String createBy) {
        // file and createBy are read as parts of one multipart/form-data request. The path string
        // returned by the service is sent back as data.
        String fileUrl = this.benchmarkingReportService.uploadFile(file, createBy);
        return Response.ok().data(fileUrl);
    }

    /**
     * 保存对标审批，保存表单，生成对标报告
     *
     * @param form form
     */
    @PostMapping("/insertReport")
    public Response insertReport(@Valid @RequestBody SaveBenchmarkingReportForm form, BindingResult bindingResult) {
        // With a BindingResult declared, validation errors land here instead of failing the
        // request. Throwing inside forEach ends the loop, so only the first field error message is
        // reported.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        this.benchmarkingReportService.insertReport(form);
        // Only a fixed save message is attached, and no data from the saved report is returned.
        return Response.ok().setMessage("保存成功");
    }

    /**
     * 保存对标报告审批人，提交对标报告审批流程
     *
     * @param form form
     */
    @PostMapping("/startReportApproval")
    public Response startReportApproval(@Valid @RequestBody ApprovalPersonForm form, BindingResult bindingResult) {
        // Applies the same first-error validation gate as insertReport.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        this.benchmarkingReportService.startReportApproval(form);
        // Returns the same save message as insertReport, although this call also submits the
        // approval flow.
        return Response.ok().setMessage("保存成功");
    }

    /**
     * 重新提交审批流程
     *
     * @param form form
     */
    @PostMapping("/restartReportApproval")
    public Response restartReportApproval(@Valid @RequestBody RestartReportApprovalForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The resubmitted message set here is reused verbatim by updateReport.
        this.benchmarkingReportService.restartReportApproval(form);
        return Response.ok().setMessage("重新提交成功");
    }

    /**
     * 直接发送审批
     *
     * @param reportId 对标报告id
     * @param userId 操作用户
     * @return 直接发送审批
     */
    @GetMapping("/directSendingApproval")
    public Response directSendingApproval(@RequestParam @NotBlank String reportId, @RequestParam @NotBlank String userId) {
        // The report is identified by its report id here, whereas continueApproval takes the flow
        // id.
        this.benchmarkingReportService.directSendingApproval(reportId, userId);
        return Response.ok();
    }

    /**
     * 处理报告审批
     */
    @PostMapping("/handleReportApproval")
    public Response handleReportApproval(@RequestBody @Valid HandleApprovalRequest request, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Approval decisions come through HandleApprovalRequest, and on success a fixed processed
        // message is set.
        this.benchmarkingReportService.handleReportApproval(request);
        return Response.ok().setMessage("处理成功");
    }

    /**
     * 驳回至指定节点
     * @param form form
     */
    @PostMapping("/handleReturnToNode")
    public Response handleReturnToNode(@RequestBody @Valid HandleReturnNodeForm form, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Unlike most mutating calls in this controller, the two return handlers send no message
        // text, only a bare ok.
        this.benchmarkingReportService.handleReturnToNode(form);
        return Response.ok();
    }

    /**
     * 驳回节点
     */
    @PostMapping("/handleReturn")
    public Response handleReturn(@RequestBody @Valid HandleApprovalRequest request, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The same request type as handleReportApproval goes to a separate service method for
        // rejection.
        this.benchmarkingReportService.handleReturn(request);
        return Response.ok();
    }

    /**
     * 删除对标报告
     * @param reportId 对标报告id
     */
    @GetMapping("/deleteReport")
    public Response deleteReport(@NotBlank @RequestParam String reportId){
        // reportId is a required query parameter, so Spring rejects a request without it before
        // this method runs.
        this.benchmarkingReportService.deleteReport(reportId);
        return Response.ok().setMessage("删除成功");
    }

    /**
     * 更新对标报告
     * @param form form
     */
    @PostMapping("/updateReport")
    public Response updateReport(@Valid @RequestBody UpdateBenchmarkingReportForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        this.benchmarkingReportService.updateReport(form);
        // The message text matches restartReportApproval's, not insertReport's save message.
        return Response.ok().setMessage("重新提交成功");
    }

    /**
     * 按条件分页查询待办流程或对标报告
     *
     * @param form form
     * @return TodoAndReportView 分页结果
     */
    @PostMapping("/getReportAndTodoByCondition")
    public Response getBenchmarkingReportByCondition(@Valid @RequestBody BenchmarkingReportPageForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Paging and filter criteria come from the form. The mpaas PageQueryResult of combined
        // to-do and report rows is returned whole as data.
        PageQueryResult<TodoAndReportView> list = this.benchmarkingReportService.getBenchmarkingReportByCondition(form);
        return Response.ok().data(list);
    }

    /**
     * 用户获取已办事项列表
     *
     * @param form form
     * @return 已办事项列表
     */
    @PostMapping("/getApprovalList")
    public Response getApprovalList(@Valid @RequestBody ApprovalListForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The service result is passed through as data without any message or local handling.
        return Response.ok().data(this.benchmarkingReportService.getApprovalList(form));
    }

    /**
     * 查询对标报告详情
     *
     * @param reportId 对标报告id
     */
    @GetMapping("/getReportDetail")
    public Response getReportDetail(@NotBlank String reportId) {
        // reportId has no @RequestParam, so it binds from the same-named query parameter and is
        // null when absent.
        BenchmarkingReportPojo report = this.benchmarkingReportService.getReportDetail(reportId);
        return Response.ok().data(report);
    }

    /**
     * 查询对标报告流程
     *
     * @param flowId flowId
     */
    @GetMapping("/getReportProcess")
    public Response getReportProcess(@NotBlank String flowId) {
        // Uses the same optional binding as getReportDetail, but the process is looked up by flow
        // id, not report id.
        ApprovalFlowNodeView approvalFlowView = this.benchmarkingReportService.getReportProcess(flowId);
        return Response.ok().data(approvalFlowView);
    }

    /**
     * 查询流程节点
     *
     * @param flowId 流程id
     * @return 节点信息
     */
    @GetMapping("/getApprovalUsers")
    public Response getApprovalUsers(@NotBlank @RequestParam String flowId) {
        // Counterpart of the activiti controller's getApprovalUsers, but keyed by flow id rather
        // than template id.
        ApprovalNodesDTO nodes = this.benchmarkingReportService.getApprovalUsers(flowId);
        return Response.ok().data(nodes);
    }
}
