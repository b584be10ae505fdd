/*
 * Declares the benchmarking report service: paged search of reports with to-do data, create,
 * update, delete, detail lookup and file upload. It also declares an approval workflow over a
 * report that can be started, restarted, continued, approved, returned, sent directly and
 * cancelled. These workflow methods follow those of ActivitiProcessService but work on
 * ApprovalFlowPojo, ApprovalRecordPojo and report objects. Methods that take ids or forms are the
 * entry points; processNextNode, processApprovalLogic, addNodeTodo, cancelProcess and updateTasks
 * take flow and node objects that are already loaded.
 */
package com.alleria.self_development.service;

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
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.ApprovalFlowPojo;
import com.alleria.self_development.domain.pojo.ApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.BenchmarkingReportPojo;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.TodoAndReportListView;
import com.alleria.self_development.domain.view.TodoAndReportView;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.web.multipart.MultipartFile;

public interface BenchmarkingReportService {
    /**
     * Results come back paginated as a PageQueryResult of combined to-do and report views,
     * filtered by the form.
     */
    PageQueryResult<TodoAndReportView> getBenchmarkingReportByCondition(@Valid BenchmarkingReportPageForm benchmarkingReportPageForm);

    void insertReport(@Valid SaveBenchmarkingReportForm saveBenchmarkingReportForm);

    void startReportApproval(ApprovalPersonForm approvalPersonForm);

    void continueApproval(@NotBlank String flowId,
                          @NotBlank String userId);

    void restartReportApproval(@Valid RestartReportApprovalForm restartReportApprovalForm);

    /**
     * Takes a report id, whereas continueApproval takes a flow id.
     */
    void directSendingApproval(@NotBlank String reportId,
                               @NotBlank String userId);

    void handleReturnToNode(@Valid HandleReturnNodeForm handleReturnNodeForm);

    void handleReturn(@Valid HandleApprovalRequest request);

    void deleteReport(@NotBlank String reportId);

    void updateReport(@Valid UpdateBenchmarkingReportForm updateBenchmarkingReportForm);

    void handleReportApproval(@Valid HandleApprovalRequest handleApprovalRequest);

    BenchmarkingReportPojo getReportDetail(@NotBlank String reportId);

    ApprovalFlowNodeView getReportProcess(@NotBlank String flowId);

    /**
     * Returns a String for the uploaded file, and the user id is required.
     */
    String uploadFile(MultipartFile file, @NotBlank String userId);

    PageQueryResult<TodoAndReportListView> getApprovalList(@Valid ApprovalListForm approvalListForm);

    void processNextNode(ApprovalFlowPojo flow, ApprovalConfigPojo currentNode, String userId);

    void processApprovalLogic(ApprovalFlowPojo flow, HandleApprovalRequest request,
                              ApprovalConfigPojo currentNode, ApprovalRecordPojo lastedRecord);

    /**
     * Needs the report as well as the flow and node when it creates the to-do item.
     */
    void addNodeTodo(ApprovalFlowPojo flow, ApprovalConfigPojo node, BenchmarkingReportPojo report,
                     String createBy, Integer enableReturn);

    /**
     * The status here is a plain String, unlike the enum status taken by
     * ActivitiProcessService.cancelProcess.
     */
    void cancelProcess(ApprovalFlowPojo flow, ApprovalConfigPojo node,
                       String status, String userId);

    void updateTasks(ApprovalFlowPojo flow, String status, Integer enableReturn, ApprovalConfigPojo currentNode);

    ApprovalNodesDTO getApprovalUsers(@NotBlank String flowId);
}
