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
    PageQueryResult<TodoAndReportView> getBenchmarkingReportByCondition(@Valid BenchmarkingReportPageForm benchmarkingReportPageForm);

    void insertReport(@Valid SaveBenchmarkingReportForm saveBenchmarkingReportForm);

    void startReportApproval(ApprovalPersonForm approvalPersonForm);

    void continueApproval(@NotBlank String reportId,
                          @NotBlank String userId);

    void restartReportApproval(@Valid RestartReportApprovalForm restartReportApprovalForm);

    void directSendingApproval(@NotBlank String reportId,
                               @NotBlank String userId);

    void handleReturnToNode(@Valid HandleReturnNodeForm handleReturnNodeForm);

    void handleReturn(@Valid HandleApprovalRequest request);

    void deleteReport(@NotBlank String reportId);

    void updateReport(@Valid UpdateBenchmarkingReportForm updateBenchmarkingReportForm);

    void handleReportApproval(@Valid HandleApprovalRequest handleApprovalRequest);

    BenchmarkingReportPojo getReportDetail(@NotBlank String reportId);

    ApprovalFlowNodeView getReportProcess(@NotBlank String reportId);

    String uploadFile(MultipartFile file, @NotBlank String reportId);

    PageQueryResult<TodoAndReportListView> getApprovalList(@Valid ApprovalListForm approvalListForm);

    void processNextNode(ApprovalFlowPojo approvalFlowPojo, ApprovalConfigPojo approvalConfig, String newNodeId);

    void processApprovalLogic(ApprovalFlowPojo approvalFlowPojo, HandleApprovalRequest handleApprovalRequest,
                              ApprovalConfigPojo approvalConfig, ApprovalRecordPojo approvalRecord);

    void addNodeTodo(ApprovalFlowPojo approvalFlowPojo, ApprovalConfigPojo approvalConfig, BenchmarkingReportPojo benchmarkingReportPojo,
                     String userId, Integer sequence);

    void cancelProcess(ApprovalFlowPojo approvalFlowPojo, ApprovalConfigPojo approvalConfig,
                       String reportId, String userId);

    void updateTasks(ApprovalFlowPojo approvalFlowPojo, String reportId, Integer taskStatus, ApprovalConfigPojo approvalConfig);

    ApprovalNodesDTO getApprovalUsers(@NotBlank String reportId);
}
