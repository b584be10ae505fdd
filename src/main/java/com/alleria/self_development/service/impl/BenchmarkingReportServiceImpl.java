package com.alleria.self_development.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.runtime.service.RuntimeAppContextService;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.ApprovalListForm;
import com.alleria.self_development.controller.form.ApprovalPersonForm;
import com.alleria.self_development.controller.form.ApprovalUserNodeDTO;
import com.alleria.self_development.controller.form.BenchmarkingReportPageForm;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.RestartReportApprovalForm;
import com.alleria.self_development.controller.form.SaveBenchmarkingReportForm;
import com.alleria.self_development.controller.form.UpdateBenchmarkingReportForm;
import com.alleria.self_development.domain.dto.AppTokenDTO;
import com.alleria.self_development.domain.dto.ApprovalNodeDTO;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.dto.FileUploadDTO;
import com.alleria.self_development.domain.dto.UserTokenDT0;
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.ApprovalFlowPojo;
import com.alleria.self_development.domain.pojo.ApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.ApprovalXdapUsersPojo;
import com.alleria.self_development.domain.pojo.BenchmarkingReportPojo;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.FlowNode;
import com.alleria.self_development.domain.view.TodoAndReportListView;
import com.alleria.self_development.domain.view.TodoAndReportView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.feign.ApaasMyTokenFeign;
import com.alleria.self_development.service.BenchmarkingReportService;
import com.alleria.self_development.service.XdapDeptUsersService;
import com.alleria.self_development.utils.RedisLockUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose only fields are injected collaborators and configuration, so every
 * step reads and writes flow state through the database.
 */
@Service
public class BenchmarkingReportServiceImpl implements BenchmarkingReportService {


    /**
     * Gives the two database handles: getBusinessDatabase for reports, flows, node configurations,
     * tasks and records, and getSystemDatabase for user lookups.
     */
    @Resource
    private BusinessDatabase bd;

    @Resource
    private RuntimeAppContextService runtimeAppContextService;

    /**
     * Feign client for the platform token and file endpoints, used only by uploadFile.
     */
    @Autowired
    private ApaasMyTokenFeign apaasMyTokenFeign;
    /**
     * Distributed lock for the node-handling methods; each lock is taken with a random UUID value
     * and released with that same value in a finally block.
     */
    @Resource
    private RedisLockUtils redisLockUtil;
    /**
     * Turns a user id into a user whose username goes into task rows and records; the result's
     * getUsername is called directly in those paths.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * This service's own bean, used instead of this for processApprovalLogic, processNextNode,
     * addNodeTodo, cancelProcess and updateTasks, so that any proxy behaviour Spring applies to
     * the bean also applies to these inner calls; calls made on this would bypass it.
     */
    @Resource
    private BenchmarkingReportService myself;

    /**
     * Client credentials passed to getAppToken with the client_credentials grant in uploadFile.
     */
    @Value("${apaas.token.clientId}")
    private String clientId;

    @Value("${apaas.token.clientSecred}")
    private String clientSecret;

    /**
     * Lock keys have the form report:lock:{flowId}:{nodeName}, so locking is per node of a flow
     * and actions on different nodes of one flow do not block each other.
     */
    private static final String FLOW_LOCK_PREFIX = "report:lock:";
    /**
     * The lock expires after this many seconds even if never released, so a node action running
     * longer than 5 s no longer holds it.
     */
    private static final int FLOW_LOCK_EXPIRE_SECONDS = 5;



    /**
     * Creates, in one transaction, a draft report, a DRAFT flow that points at it, and one node
     * configuration row per entry in the form's node list. The flow starts at node 1 with pre_node
     * -1, which the other methods read as no node to send back to, and with flow_type 2, which
     * handleReportApproval requires. Nothing is sent to approvers here; startReportApproval does
     * that later for this flow.
     */
    @Override
    @Transactional
    public void insertReport(SaveBenchmarkingReportForm form) {
        BenchmarkingReportPojo report = new BenchmarkingReportPojo();
        // Properties with matching names are copied from the form first, and the explicit setters
        // below then overwrite them.
        BeanUtils.copyProperties(form,report);
        // A missing file URL is stored as an empty string rather than null.
        report.setFilePath(form.getFileUrl() == null ? "" : form.getFileUrl());
        report.setUploadTime(Timestamp.valueOf(LocalDateTime.now()));
        report.setStatus("DRAFT");
        report.setCreateBy(form.getUserId());
        report.setIsDelete(0);
        // The return count starts at zero; cancelProcess adds one on every rejection or
        // withdrawal.
        report.setReturnNum(0);
        report.setFileName(form.getFileName());
        bd.getBusinessDatabase().doInsert(report);
        ApprovalFlowPojo flow = new ApprovalFlowPojo();
        // The flow refers to its report through template_id, read from the report after its
        // insert.
        flow.setTemplateId(report.getId());
        flow.setCurrentNode(1);
        flow.setFlowStatus("DRAFT");
        flow.setProcessTitle(form.getProcessTitle());
        flow.setCreateBy(form.getUserId());
        flow.setCreatedTime(Timestamp.valueOf(LocalDateTime.now()));
        flow.setFlowType(2);
        flow.setExplanation(form.getExplanation());
        flow.setReturnNum(0);
        // pre_node -1 means no node has returned or rejected this flow yet; directSendingApproval
        // only picks flows whose pre_node is not -1.
        flow.setPreNode(-1);
        bd.getBusinessDatabase().doInsert(flow);
        List<ApprovalConfigPojo> approvalConfigs = new ArrayList<>();
        for (ApprovalNodeDTO node : form.getNodeList()) {
            ApprovalConfigPojo config = new ApprovalConfigPojo();
            config.setNodeName(node.getNodeName());
            config.setNodeOrder(node.getNodeOrder());
            // Assignees are stored as a JSON array of user ids, for example ["u1","u2"], the
            // format every later reader parses with JSON.parseArray.
            config.setAssignees(JSON.toJSONString(node.getAssignees()));
            config.setApprovalId(flow.getId());
            approvalConfigs.add(config);
        }
        // Later steps treat node_order 1 as the first node and nodeOrder + 1 as the next one, so
        // with orders 1, 2 and 4 the flow completes after node 2.
        bd.getBusinessDatabase().doBatchInsert(approvalConfigs);
    }

    /**
     * Lets the report's creator edit it while its status is DRAFT or REJECTED, then stores it back
     * as DRAFT with a new upload time. It changes neither the flow nor its node configuration;
     * restartReportApproval is the path that also replaces the nodes.
     */
    @Override
    public void updateReport(UpdateBenchmarkingReportForm form) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", form.getReportId()).doQueryFirst(BenchmarkingReportPojo.class);
        if (!("DRAFT".equals(report.getStatus()))  && !("REJECTED".equals(report.getStatus())) ) {
            throw new CommonException("报告非草稿或拒绝状态不可修改");
        }
        if (!Objects.equals(report.getCreateBy(), form.getUserId())) {
            throw new CommonException("非创建者不能修改");
        }
        // Form properties with matching names overwrite the loaded report before the status is
        // forced back to DRAFT.
        BeanUtils.copyProperties(form,report);
        report.setFilePath(form.getFileUrl() == null ? "" : form.getFileUrl());
        report.setUploadTime(Timestamp.valueOf(LocalDateTime.now()));
        report.setStatus("DRAFT");
        bd.getBusinessDatabase().eq("id", report.getId()).doUpdate(report);
    }

    /**
     * Soft-deletes a report by setting is_delete to 1. It refuses when the report does not exist
     * or when any of its flows is APPROVING. Flows, nodes, tasks and records stay as they are.
     */
    @Override
    @Transactional
    public void deleteReport(String reportId) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", reportId).doQueryFirst(BenchmarkingReportPojo.class);
        if (report == null) {
            throw new CommonException("该报告不存在");
        }
        // Only whether an APPROVING flow exists matters here; the ordering picks the newest one,
        // but none of its fields are read.
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("template_id", reportId)
                .eq("flow_status", "APPROVING").orderBy("created_time", "desc").doQueryFirst(ApprovalFlowPojo.class);
        if (flow != null) {
            throw new CommonException("该报告正在审批中");
        }
        bd.getBusinessDatabase().eq("id", reportId).update("is_delete", 1).doUpdate(BenchmarkingReportPojo.class);
    }

    /**
     * Uploads a file to the platform in three calls: an app token through client_credentials, a
     * user token for userId obtained with that app token, then the upload itself with the user
     * token as a Bearer header. A fresh ObjectId hex string serves as the upload id. The returned
     * URL gets download=download and a token parameter appended.
     */
    @Override
    public String uploadFile(MultipartFile file, String userId) {
        try {
            String currentTenantId = runtimeAppContextService.getCurrentTenantId();
            AppTokenDTO token = apaasMyTokenFeign.getAppToken("client_credentials", clientId, clientSecret);
            if (token == null || token.getAccess_token() == null) {
                throw new CommonException("文件上传失败");
            }
            UserTokenDT0 userToken = apaasMyTokenFeign.getUserToken(token.getAccess_token(), userId);
            if (userToken == null || userToken.getAccess_token() == null) {
                throw new CommonException("文件上传失败");
            }
            // A new ObjectId per call, so two uploads of the same file get different upload ids.
            String uploadId = new ObjectId().toHexString();
            FileUploadDTO fileUploadDTO = apaasMyTokenFeign.uploadFile("Bearer " + userToken.getAccess_token(), file, uploadId, currentTenantId, userId);
            if (fileUploadDTO == null || fileUploadDTO.getData()==null) {
                throw new CommonException("文件上传失败");
            }
            Map<String,String> map = new HashMap<>();
            map.put("xdaptenantid",currentTenantId);
            cn.hutool.json.JSON parse = JSONUtil.parse(map);
            // The token is the Base64 of a one-field JSON object; for tenant t1 it encodes
            // {"xdaptenantid":"t1"}.
            String tokenXdap = Base64.encode(parse.toString());
            // The parameters are joined with & directly after the URL returned by the upload.
            return fileUploadDTO.getData().getUrl()+"&download=download&token="+tokenXdap;
        } catch (Exception e) {
            throw new CommonException(e.getMessage());
        }
    }

    @Override
    @Transactional
    public void startReportApproval(ApprovalPersonForm form) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", form.getReportId()).doQueryFirst(BenchmarkingReportPojo.class);
        if (report == null) {
            throw new CommonException("该报告不存在");
        }
        ApprovalFlowPojo approvalFlow = bd.getBusinessDatabase().eq("id", form.getFlowId()).doQueryFirst(ApprovalFlowPojo.class);
        if (approvalFlow != null && !Objects.equals(approvalFlow.getFlowStatus(), "APPROVING")) {
            ApprovalFlowPojo historyFlow = bd.getBusinessDatabase().eq("template_id", report.getId())
                    .in("flow_status", "REJECTED", "RETURNED")
                    .doQueryFirst(ApprovalFlowPojo.class);
            if (historyFlow != null) {
                bd.getBusinessDatabase().eq("document_no",historyFlow.getId()).eq("data_type", "对标报告拒绝")
                        .update("is_delete",1).doUpdate(TodoTaskPojo.class);
            }
            bd.getBusinessDatabase().eq("id",approvalFlow.getId()).update("flow_status","APPROVING")
                    .update("current_node",1).update("pre_node",-1).doUpdate(ApprovalFlowPojo.class);
            // The first node is looked up by node_order exactly 1, not by the smallest order.
            ApprovalConfigPojo firstNode = bd.getBusinessDatabase().eq("approval_id", approvalFlow.getId())
                    .eq("node_order",1).doQueryFirst(ApprovalConfigPojo.class);
            List<TodoTaskPojo> list = new ArrayList<>();
            for (String person : JSON.parseArray(firstNode.getAssignees()).toJavaList(String.class)) {
                TodoTaskPojo todoTask = new TodoTaskPojo();
                todoTask.setCreatedById(form.getUserId());
                // The creator's username is looked up again for every assignee.
                todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(form.getUserId()).getUsername());
                todoTask.setCurrentNode(firstNode.getNodeName());
                todoTask.setDataType("对标报告审核");
                todoTask.setDocumentNo(approvalFlow.getId());
                todoTask.setCreationDate(approvalFlow.getCreatedTime());
                todoTask.setIsDelete(0);
                todoTask.setModelId(report.getId());
                todoTask.setModelName(report.getProjectName()+"对标报告");
                todoTask.setProcessTitle(approvalFlow.getProcessTitle());
                todoTask.setStatusCode(approvalFlow.getFlowStatus());
                todoTask.setVersionNumber(1);
                todoTask.setOwnerId(person);
                todoTask.setCurrentProcessor(firstNode.getAssignees());
                list.add(todoTask);
            }
            bd.getBusinessDatabase().doBatchInsert(list);
            InitiatedTaskPojo initiatedTask = new InitiatedTaskPojo();
            initiatedTask.setDocumentNo(approvalFlow.getId());
            initiatedTask.setCreatedById(approvalFlow.getCreateBy());
            initiatedTask.setCreatedBy(xdapDeptUsersService.selectUserByID(approvalFlow.getCreateBy()).getUsername());
            initiatedTask.setCurrentNode(firstNode.getNodeName());
            initiatedTask.setCurrentProcessor(firstNode.getAssignees());
            initiatedTask.setDataType("对标报告审核");
            initiatedTask.setProcessTitle(approvalFlow.getProcessTitle());
            initiatedTask.setCreationDate(approvalFlow.getCreatedTime());
            initiatedTask.setIsDelete(0);
            initiatedTask.setModelId(approvalFlow.getTemplateId());
            // enable_return 1 on the initiated task; updateTasks sets it to 0 once the flow moves
            // past the first node, is rejected or withdrawn, or completes.
            initiatedTask.setEnableReturn(1);
            bd.getBusinessDatabase().doInsert(initiatedTask);
            // Level 1 opens the first pass. Later decisions are recorded at this level until a
            // return, withdrawal or restart writes a record one level higher.
            bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(approvalFlow.getId(),"发起审批",xdapDeptUsersService.selectUserByID(form.getUserId()).getUsername(),"发起审批","MSG", Timestamp.valueOf(LocalDateTime.now()),1));
            bd.getBusinessDatabase().eq("id",report.getId()).update("status","APPROVING").doUpdate(BenchmarkingReportPojo.class);
        } else {
            throw new CommonException("该报告正在审批中");
        }
    }

    @Override
    @Transactional
    public void continueApproval(String flowId, String userId) {
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) {
            throw new CommonException("流程不存在");
        }
        bd.getBusinessDatabase().eq("document_no",flow.getId())
                .update("is_delete",1)
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);
        // The first node here is the lowest node_order in ascending order, unlike
        // startReportApproval's fixed order 1.
        ApprovalConfigPojo firstNode = bd.getBusinessDatabase().eq("approval_id", flow.getId())
                .orderBy("node_order","asc")
                .doQueryFirst(ApprovalConfigPojo.class);
        if (!Objects.equals(flow.getFlowStatus(), "APPROVING")) {
            flow.setPreNode(-1);
            flow.setFlowStatus("APPROVING");
            flow.setCurrentNode(firstNode.getNodeOrder());
            bd.getBusinessDatabase().eq("id",flow.getId()).update("flow_status","APPROVING")
                    .update("current_node",firstNode.getNodeOrder())
                    .update("pre_node",-1)
                    .doUpdate(ApprovalFlowPojo.class);
            bd.getBusinessDatabase().eq("id",flow.getTemplateId()).update("status","APPROVING").doUpdate(BenchmarkingReportPojo.class);
        }
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", flow.getTemplateId()).doQueryFirst(BenchmarkingReportPojo.class);
        // enableReturn 1, so the initiated task again allows withdrawal while the flow sits at its
        // first node.
        myself.addNodeTodo(flow, firstNode, report, userId, 1);
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("flow_id", flow.getId()).orderBy("approval_time", "desc").doQueryFirst(ApprovalRecordPojo.class);
        // Example: if the latest record is at level 2, this record gets level 3, so
        // handleReportApproval's duplicate check at level 3 finds no earlier decision for the
        // first node.
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(), "重新发起", xdapDeptUsersService.selectUserByID(userId).getUsername(),"重新发起","MSG",Timestamp.valueOf(LocalDateTime.now()),lastedRecord.getApprovalLevel() + 1));
    }

    @Override
    @Transactional
    public void restartReportApproval(RestartReportApprovalForm form) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", form.getReportId()).doQueryFirst(BenchmarkingReportPojo.class);
        if (report == null) {
            throw new CommonException("报告不存在");
        }
        ApprovalFlowPojo historyFlow = bd.getBusinessDatabase().eq("template_id", report.getId()).eq("flow_status", "APPROVING").doQueryFirst(ApprovalFlowPojo.class);
        if (historyFlow != null) {
            throw new CommonException("报告正在审批中");
        }
        BeanUtils.copyProperties(form,report);
        report.setFilePath(form.getFileUrl() == null ? "" : form.getFileUrl());
        report.setUploadTime(Timestamp.valueOf(LocalDateTime.now()));
        // The report is saved as DRAFT here and set to APPROVING at the end of the method, both
        // inside the same transaction.
        report.setStatus("DRAFT");
        bd.getBusinessDatabase().eq("id", report.getId()).doUpdate(report);
        ApprovalFlowPojo approvalFlow = bd.getBusinessDatabase().eq("template_id", report.getId())
                .in("flow_status",  "REJECTED", "RETURNED").doQueryFirst(ApprovalFlowPojo.class);
        if (approvalFlow != null) {
            bd.getBusinessDatabase().eq("document_no",approvalFlow.getId()).eq("data_type", "对标报告拒绝")
                    .update("is_delete",1).doUpdate(TodoTaskPojo.class);
        }
        // Same defaults as insertReport, except that the flow starts APPROVING.
        ApprovalFlowPojo flow = new ApprovalFlowPojo();
        flow.setTemplateId(report.getId());
        flow.setCurrentNode(1);
        flow.setFlowStatus("APPROVING");
        flow.setProcessTitle(form.getProcessTitle());
        flow.setCreateBy(form.getUserId());
        flow.setCreatedTime(Timestamp.valueOf(LocalDateTime.now()));
        flow.setFlowType(2);
        flow.setExplanation(form.getExplanation());
        flow.setReturnNum(0);
        flow.setPreNode(-1);
        bd.getBusinessDatabase().doInsert(flow);
        List<ApprovalConfigPojo> approvalConfigs = new ArrayList<>();
        for (ApprovalNodeDTO node : form.getNodeList()) {
            ApprovalConfigPojo config = new ApprovalConfigPojo();
            config.setNodeName(node.getNodeName());
            config.setNodeOrder(node.getNodeOrder());
            config.setAssignees(JSON.toJSONString(node.getAssignees()));
            config.setApprovalId(flow.getId());
            approvalConfigs.add(config);
        }
        bd.getBusinessDatabase().doBatchInsert(approvalConfigs);
        //发起流程
        ApprovalPersonForm newForm = new ApprovalPersonForm();
        // newForm only carries the three ids that the inline start steps below read.
        newForm.setUserId(form.getUserId());
        newForm.setFlowId(flow.getId());
        newForm.setReportId(report.getId());
        bd.getBusinessDatabase().eq("id",newForm.getFlowId()).update("flow_status","APPROVING")
                .update("current_node",1).update("pre_node",-1).doUpdate(ApprovalFlowPojo.class);
        // As in startReportApproval, the first node is the one with node_order exactly 1.
        ApprovalConfigPojo firstNode = bd.getBusinessDatabase().eq("approval_id", newForm.getFlowId())
                .eq("node_order",1).doQueryFirst(ApprovalConfigPojo.class);
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String person : JSON.parseArray(firstNode.getAssignees()).toJavaList(String.class)) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(newForm.getUserId());
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(newForm.getUserId()).getUsername());
            todoTask.setCurrentNode(firstNode.getNodeName());
            todoTask.setDataType("对标报告审核");
            todoTask.setDocumentNo(newForm.getFlowId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(report.getId());
            todoTask.setModelName(report.getProjectName()+"对标报告");
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(1);
            todoTask.setOwnerId(person);
            todoTask.setCurrentProcessor(firstNode.getAssignees());
            list.add(todoTask);
        }
        bd.getBusinessDatabase().doBatchInsert(list);
        InitiatedTaskPojo initiatedTask = new InitiatedTaskPojo();
        initiatedTask.setDocumentNo(flow.getId());
        initiatedTask.setCreatedById(flow.getCreateBy());
        initiatedTask.setCreatedBy(xdapDeptUsersService.selectUserByID(flow.getCreateBy()).getUsername());
        initiatedTask.setCurrentNode(firstNode.getNodeName());
        initiatedTask.setCurrentProcessor(firstNode.getAssignees());
        initiatedTask.setDataType("对标报告审核");
        initiatedTask.setProcessTitle(flow.getProcessTitle());
        initiatedTask.setCreationDate(flow.getCreatedTime());
        initiatedTask.setIsDelete(0);
        initiatedTask.setModelId(flow.getTemplateId());
        initiatedTask.setEnableReturn(1);
        bd.getBusinessDatabase().doInsert(initiatedTask);
        // The new flow's first record starts level 1 for its own pass.
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(),"发起审批",xdapDeptUsersService.selectUserByID(newForm.getUserId()).getUsername(),"发起审批","MSG", Timestamp.valueOf(LocalDateTime.now()),1));
        bd.getBusinessDatabase().eq("id",report.getId()).update("status","APPROVING").doUpdate(BenchmarkingReportPojo.class);
    }

    @Override
    @Transactional
    public void directSendingApproval(String reportId, String userId) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", reportId).doQueryFirst(BenchmarkingReportPojo.class);
        if (report == null) {
            throw new CommonException("报告不存在");
        }
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("template_id", reportId).ne("pre_node", -1).ne("flow_status", "COMPLETE")
                .orderBy("created_time", "desc").doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) {
            throw new CommonException("流程没有直送节点");
        }
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id", flow.getId())
                .eq("node_order",flow.getCurrentNode()).doQueryFirst(ApprovalConfigPojo.class);
        if (currentNode != null) {
            bd.getBusinessDatabase().eq("document_no", flow.getId()).eq("current_node",currentNode.getNodeName())
                    .update("is_delete", 1)
                    .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);
        }
        ApprovalConfigPojo preNode = bd.getBusinessDatabase().eq("approval_id", flow.getId())
                .eq("node_order", flow.getPreNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("flow_id", flow.getId())
                .orderBy("approval_time", "desc").doQueryFirst(ApprovalRecordPojo.class);
        // A trailing MSG record, such as a "退回至…" or "已撤回" message written at a fresh level, has
        // already opened the new pass, so its level is reused. Otherwise the pass moves up one
        // level. Example: MSG at level 3 gives level 3, while a REJECT decision at level 2 gives
        // level 3.
        Integer level = Objects.equals(lastedRecord.getResult(), "MSG") ? lastedRecord.getApprovalLevel() : lastedRecord.getApprovalLevel() + 1;
        flow.setFlowStatus("APPROVING");
        myself.addNodeTodo(flow, preNode, report, userId, 1);
        // current_node takes the old pre_node order, and pre_node goes back to -1 so this flow is
        // no longer a direct-send candidate.
        bd.getBusinessDatabase().eq("id",flow.getId()).update("flow_status","APPROVING").update("current_node", flow.getPreNode()).update("pre_node",-1).doUpdate(ApprovalFlowPojo.class);
        bd.getBusinessDatabase().eq("id",report.getId()).update("status","APPROVING").doUpdate(BenchmarkingReportPojo.class);
        bd.getBusinessDatabase().eq("document_no",flow.getId()).eq("data_type", "对标报告拒绝").update("is_delete",1).doUpdate(TodoTaskPojo.class);
        ApprovalRecordPojo approvalRecord = new ApprovalRecordPojo(flow.getId(), "直送至" + preNode.getNodeName(), xdapDeptUsersService.selectUserByID(userId).getUsername(), "直送", "MSG", Timestamp.valueOf(LocalDateTime.now()), level);
        bd.getBusinessDatabase().doInsert(approvalRecord);
    }

    @Override
    @Transactional
    public void handleReturnToNode(HandleReturnNodeForm form) {
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", form.getFlowId()).doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) {
            throw new CommonException("流程不存在");
        }
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", flow.getTemplateId()).doQueryFirst(BenchmarkingReportPojo.class);
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id", flow.getId()).eq("node_order", flow.getCurrentNode()).doQueryFirst(ApprovalConfigPojo.class);
        // Permission is checked before locking; only a user id listed in the current node's
        // assignee array passes.
        if (hasPermission(currentNode, form.getProcessUserId())) {
            String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
            String lockValue = UUID.randomUUID().toString();
            boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);
            if (!lockAcquired) {
                throw new CommonException("当前节点正在处理，请稍后重试");
            }
            try {
                bd.getBusinessDatabase().eq("document_no", flow.getId()).eq("current_node", currentNode.getNodeName()).update("is_delete", 1).update("last_update_date", Timestamp.valueOf(LocalDateTime.now())).doUpdate(TodoTaskPojo.class);
                // When node names repeat within the flow, the first row the query returns is the
                // target.
                ApprovalConfigPojo toNode = bd.getBusinessDatabase().eq("approval_id", form.getFlowId()).eq("node_name", form.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);
                if (toNode == null) {
                    throw new CommonException("找不到目标节点");
                }
                bd.getBusinessDatabase().eq("id",flow.getId()).update("current_node",toNode.getNodeOrder())
                        .update("pre_node",flow.getCurrentNode()).doUpdate(ApprovalFlowPojo.class);
                myself.addNodeTodo(flow, toNode, report, form.getCreateUserId(), 1);
                ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("flow_id", flow.getId()).orderBy("approval_time", "desc").doQueryFirst(ApprovalRecordPojo.class);
                // This record stores the raw user id, while the message records store usernames;
                // getReportProcess handles both through getUserNames, which falls back to the raw
                // value.
                ApprovalRecordPojo approvalRecordPojo = new ApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), form.getProcessUserId(), "退回", "RETURN", Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel());
                bd.getBusinessDatabase().doInsert(approvalRecordPojo);
                // plusSeconds(1) makes this message the latest record by approval_time, so its
                // level becomes the current pass for the next decision. Example: decision at level
                // 2, message at level 3.
                ApprovalRecordPojo approvalRecord = new ApprovalRecordPojo(flow.getId(), "退回至" + toNode.getNodeName(), xdapDeptUsersService.selectUserByID(form.getProcessUserId()).getUsername(), "退回", "MSG", Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), lastedRecord.getApprovalLevel() + 1);
                bd.getBusinessDatabase().doInsert(approvalRecord);
            } finally {
                redisLockUtil.unlock(lockKey, lockValue);
            }
        } else {
            throw new CommonException("无权限操作");
        }
    }

    /**
     * Withdrawal by the applicant. Only the flow's creator may do it, only while the flow is
     * APPROVING, and only when the request result is "RETURN". Holding the current node's lock, it
     * writes a "已撤回" message one level above the latest record and then calls cancelProcess with
     * RETURNED. cancelProcess sets pre_node to the current node, so directSendingApproval can
     * resume there.
     */
    @Override
    @Transactional
    public void handleReturn(HandleApprovalRequest request) {
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", request.getFlowId()).doQueryFirst(ApprovalFlowPojo.class);
        if (!Objects.equals(flow.getCreateBy(), request.getUserId())) {
            throw new CommonException("不是申请人无法撤回");
        }
        if (!Objects.equals(flow.getFlowStatus(), "APPROVING")) {
            throw new CommonException("不在流程无法撤回");
        }
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", request.getFlowId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        // Uses the same key as handleReportApproval, so a withdrawal and a decision on the same
        // node cannot run at the same time.
        String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
        String lockValue = UUID.randomUUID().toString();
        boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);
        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        try {
            if ("RETURN".equals(request.getResult())) {
                ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("flow_id", flow.getId()).orderBy("approval_time","desc").doQueryFirst(ApprovalRecordPojo.class);
                // plusSeconds(1) keeps this message ordered after any record written at the same
                // moment, so it is the latest record for the level calculations that follow.
                ApprovalRecordPojo approvalRecord = new ApprovalRecordPojo(flow.getId(), "已撤回", xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername(), "撤回", "MSG", Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), lastedRecord.getApprovalLevel() + 1);
                bd.getBusinessDatabase().doInsert(approvalRecord);
                myself.cancelProcess(flow, currentNode, "RETURNED", request.getUserId());
            } else {
                throw new CommonException("无法撤回");
            }
        } finally {
            redisLockUtil.unlock(lockKey, lockValue);
        }
    }

    @Override
    public PageQueryResult<TodoAndReportListView> getApprovalList(ApprovalListForm form) {
        List<String> ids = bd.getSystemDatabase()
                .like("username",form.getUsername())
                .eq("exit_status", "ENABLE")
                .doQuery(XdapUsers.class)
                .stream().map(XdapUsers::getId).collect(Collectors.toList());
        PageQueryResult<TodoAndReportListView> result = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("getAllReportApprovalList")
                .setVar("title", form.getTemplateName())
                .setVar("status", form.getStatus())
                .setVar("createdTime", form.getCreateDate() == null?"":form.getCreateDate())
                .setVar("ids",ids)
                .doPageQuery(form.getPageNumber(), form.getPageSize(), TodoAndReportListView.class);
        setApprovalCurrentUser(result);
        return result;
    }

    /**
     * Replaces raw ids on each row of the page with user data. The creator id becomes a username,
     * or "未知用户-{id}" when no user or username is found. The currentUsers JSON array becomes a list
     * of user objects in currentApprovers. currentUsers is cleared in both branches, so only the
     * resolved list reaches the caller. Up to two system-database queries run per row.
     */
    private void setApprovalCurrentUser(PageQueryResult<TodoAndReportListView> result) {
        result.getResult().forEach(item->{
            ApprovalXdapUsersPojo approvalXdapUser = bd.getSystemDatabase().eq("id", item.getCreateBy()).doQueryFirst(ApprovalXdapUsersPojo.class);
            if (approvalXdapUser != null && approvalXdapUser.getUsername() != null) {
                item.setUsername(approvalXdapUser.getUsername());
            } else {
                item.setUsername("未知用户-" + item.getCreateBy());
            }
            if (item.getCurrentUsers() != null && !item.getCurrentUsers().isEmpty()) {
                List<String> userIds = JSON.parseArray(item.getCurrentUsers()).toJavaList(String.class);
                List<ApprovalXdapUsersPojo> approvalXdapUsers = bd.getSystemDatabase().in("id", userIds).doQuery(ApprovalXdapUsersPojo.class);
                item.setCurrentApprovers(approvalXdapUsers);
                item.setCurrentUsers(null);
            } else {
                item.setCurrentApprovers(null);
                item.setCurrentUsers(null);
            }
        });
    }

    @Override
    public PageQueryResult<TodoAndReportView> getBenchmarkingReportByCondition(BenchmarkingReportPageForm form) {
        PageQueryResult<TodoAndReportView> result = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("getAllReport")
                .setVar("title", form.getTitle())
                .setVar("manufacturerName", form.getManufacturerName())
                .setVar("modelName", form.getModelName())
                .setVar("productNumber", form.getProductNumber())
                .setVar("module", form.getModule())
                .setVar("plate", form.getPlate())
                .setVar("platform", form.getPlatform())
                .setVar("series", form.getSeries())
                .setVar("marketSegment", form.getMarketSegment())
                .setVar("projectName",form.getProjectName())
                .setVar("projectNumber",form.getProjectNumber())
                .setVar("status",form.getStatus())
                .doPageQuery(form.getPageNumber(), form.getPageSize(),TodoAndReportView.class);
        setCreatorNames(result);
        return result;
    }


    /**
     * Runs one lookup per row; when no user matches, the raw id stays in createBy instead of a
     * placeholder.
     */
    private void setCreatorNames(PageQueryResult<TodoAndReportView> result) {
        result.getResult().forEach(item->{
            ApprovalXdapUsersPojo approvalXdapUser = bd.getSystemDatabase().eq("id", item.getCreateBy()).doQueryFirst(ApprovalXdapUsersPojo.class);
            item.setCreateBy(approvalXdapUser == null ? item.getCreateBy():approvalXdapUser.getUsername());
        });
    }

    /**
     * Entry point for an assignee's decision on the current node of an APPROVING type-2 flow.
     * After the permission check it takes the node lock and refuses if any record already exists
     * for this node at the latest record's level, so each node is decided once per pass even when
     * several assignees act at once. Example: node "A" already has a record at level 2, so a
     * second assignee gets "此节点已被他人处理". READ_COMMITTED lets that check see records committed by
     * other transactions.
     */
    @Override
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void handleReportApproval(HandleApprovalRequest request) {
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", request.getFlowId()).eq("flow_type", 2).doQueryFirst(ApprovalFlowPojo.class);

        if (flow == null || !"APPROVING".equals(flow.getFlowStatus())) {
            throw new CommonException("流程不存在或已结束");
        }
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        if (!hasPermission(currentNode, request.getUserId())) {
            throw new CommonException("无权限处理或已被处理");
        }
        // The latest record by approval_time sets the level of the current pass.
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("flow_id", flow.getId()).orderBy("approval_time","desc").doQueryFirst(ApprovalRecordPojo.class);
        String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
        String lockValue = UUID.randomUUID().toString();
        boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);
        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        try {
            // Counting records at this node and level is the duplicate guard; it works because
            // processApprovalLogic writes decisions at exactly this level.
            int processedCount = bd.getBusinessDatabase()
                    .eq("flow_id", flow.getId())
                    .eq("node", currentNode.getNodeName())
                    .eq("approval_level", lastedRecord.getApprovalLevel())
                    .doQuery(ApprovalRecordPojo.class)
                    .size();
            if (processedCount > 0) {
                throw new CommonException("此节点已被他人处理");
            }
            // The decision itself runs through the bean reference, while the lock is still held.
            myself.processApprovalLogic(flow, request, currentNode, lastedRecord);
        } finally {
            redisLockUtil.unlock(lockKey, lockValue);
        }
    }

    /**
     * 检查用户是否有权限处理当前节点
     */
    private boolean hasPermission(ApprovalConfigPojo node, String userId) {
        // Exact string match on user ids: with assignees ["u1","u2"], "u2" passes and "U2" does
        // not.
        return JSON.parseArray(node.getAssignees()).toJavaList(String.class).contains(userId);
    }


    /**
     * 处理审批逻辑的具体方法
     */
    @Override
    public void processApprovalLogic(ApprovalFlowPojo flow, HandleApprovalRequest request, ApprovalConfigPojo currentNode, ApprovalRecordPojo lastedRecord) {
        // The decision record joins the current pass at the latest record's level, or level 1 when
        // no record exists; its opinion and result come straight from the request.
        ApprovalRecordPojo approvalRecordPojo = new ApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), request.getUserId(), request.getOpinion(), request.getResult(), Timestamp.valueOf(LocalDateTime.now()), lastedRecord == null ? 1 : lastedRecord.getApprovalLevel());
        bd.getBusinessDatabase().doInsert(approvalRecordPojo);
        bd.getBusinessDatabase().eq("document_no", flow.getId())
                .eq("current_node", currentNode.getNodeName())
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .update("is_delete", 1)
                .doUpdate(TodoTaskPojo.class);
        // One completed-task row per decision, owned by the acting user.
        CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();
        completedTaskPojo.setDocumentNo(flow.getId());
        completedTaskPojo.setCreatedById(flow.getCreateBy());
        completedTaskPojo.setCreatedBy(xdapDeptUsersService.selectUserByID(flow.getCreateBy()).getUsername());
        completedTaskPojo.setCurrentNode(currentNode.getNodeName());
        completedTaskPojo.setCurrentProcessor(currentNode.getAssignees());
        completedTaskPojo.setDataType("对标报告审核");
        completedTaskPojo.setOwnerId(request.getUserId());
        completedTaskPojo.setProcessTitle(flow.getProcessTitle());
        completedTaskPojo.setCreationDate(flow.getCreatedTime());
        completedTaskPojo.setIsDelete(0);
        completedTaskPojo.setModelId(flow.getTemplateId());
        bd.getBusinessDatabase().doInsert(completedTaskPojo);
        // Only "REJECT" cancels the flow; any other result value moves it forward.
        if ("REJECT".equals(request.getResult())) {
            //取消流程 & 创建待办
            myself.cancelProcess(flow, currentNode, "REJECTED", request.getUserId());
        } else {
            //进下个节点
            myself.processNextNode(flow, currentNode, request.getUserId());
        }
    }

    @Override
    public void processNextNode(ApprovalFlowPojo flow, ApprovalConfigPojo currentNode, String userId) {
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", flow.getTemplateId()).doQueryFirst(BenchmarkingReportPojo.class);

        ApprovalConfigPojo nextNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", currentNode.getNodeOrder() + 1)
                .doQueryFirst(ApprovalConfigPojo.class);

        if (nextNode == null) {
            flow.setFlowStatus("COMPLETE");
            // A null current node is what getReportProcess reads as a finished flow and shows as
            // "无".
            flow.setCurrentNode(null);
            report.setStatus(flow.getFlowStatus());
            bd.getBusinessDatabase().rowid("id",report.getRowId())
                    .update("status",report.getStatus()).doUpdate(BenchmarkingReportPojo.class);
            // No node is passed, so updateTasks sets the current processor to an empty string.
            myself.updateTasks(flow,"已完成",0,null);
        } else {
            flow.setCurrentNode(nextNode.getNodeOrder());
            myself.addNodeTodo(flow, nextNode, report, userId, 0);
        }
        // The status and current node set in memory above are written to the flow in a single
        // update.
        bd.getBusinessDatabase().rowid("id",flow.getRowId())
                .update("flow_status", flow.getFlowStatus())
                .update("current_node", flow.getCurrentNode())
                .doUpdate(ApprovalFlowPojo.class);
    }

    @Override
    public void addNodeTodo(ApprovalFlowPojo flow, ApprovalConfigPojo node, BenchmarkingReportPojo report, String createBy, Integer enableReturn) {
        List<String> users = JSON.parseArray(node.getAssignees()).toJavaList(String.class);
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String person : users) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(createBy);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(createBy).getUsername());
            todoTask.setCurrentNode(node.getNodeName());
            todoTask.setDataType("对标报告审核");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(report.getId());
            todoTask.setModelName(report.getProjectName()+"对标报告");
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(1);
            todoTask.setOwnerId(person);
            todoTask.setCurrentProcessor(node.getAssignees());
            list.add(todoTask);
        }
        // enableReturn decides whether the initiated task still allows withdrawal at this node.
        myself.updateTasks(flow, node.getNodeName(), enableReturn, node);
        if (!list.isEmpty()) {
            bd.getBusinessDatabase().doBatchInsert(list);
        }
    }

    @Override
    public void cancelProcess(ApprovalFlowPojo flow, ApprovalConfigPojo node, String status, String userId) {
        bd.getBusinessDatabase().eq("document_no", flow.getId())
                .eq("current_node", node.getNodeName())
                .update("is_delete", 1)
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);
        flow.setFlowStatus(status);
        // return_num is computed from the value loaded with the flow, so 2 becomes 3.
        bd.getBusinessDatabase().rowid("id",flow.getRowId()).update("flow_status", flow.getFlowStatus())
                .update("return_num",flow.getReturnNum()+1)
                .update("pre_node", node.getNodeOrder()).doUpdate(ApprovalFlowPojo.class);
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", flow.getTemplateId()).doQueryFirst(BenchmarkingReportPojo.class);
        report.setStatus(status);
        // The report's stored status becomes DRAFT for both statuses, which lets updateReport and
        // restartReportApproval accept it again.
        bd.getBusinessDatabase().rowid("id",report.getRowId()).update("status","DRAFT")
            .update("return_num",report.getReturnNum()+1)
                .doUpdate(BenchmarkingReportPojo.class);
        if (Objects.equals(status, "REJECTED")) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(userId);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(userId).getUsername());
            todoTask.setCurrentNode("编制");
            todoTask.setDataType("对标报告拒绝");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(report.getId());
            todoTask.setModelName(report.getTitle());
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(0);
            todoTask.setOwnerId(flow.getCreateBy());
            // The current processor is a one-element JSON array holding the creator id, the same
            // format as node assignees.
            todoTask.setCurrentProcessor(JSON.toJSONString(Collections.singletonList(flow.getCreateBy())));
            bd.getBusinessDatabase().doInsert(todoTask);
        }
        myself.updateTasks(flow, "编制", 0, node);
    }

    @Override
    public void updateTasks(ApprovalFlowPojo flow, String status, Integer enableReturn, ApprovalConfigPojo currentNode) {
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .update("current_processor",currentNode == null ? "":currentNode.getAssignees())
                .update("current_node", status)
                .doUpdate(CompletedTaskPojo.class);
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .update("current_node", status)
                .update("current_processor",currentNode == null ? "":currentNode.getAssignees())
                .update("enable_return", enableReturn)
                .doUpdate(InitiatedTaskPojo.class);
    }

    @Override
    public ApprovalNodesDTO getApprovalUsers(String flowId) {
        ApprovalNodesDTO nodes = new ApprovalNodesDTO();
        nodes.setProcessTitle("");
        nodes.setExplanation("");
        List<ApprovalUserNodeDTO> list = new ArrayList<>();
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) {
            nodes.setNodeList(list);
            return nodes;
        }
        List<ApprovalConfigPojo> approvalConfigs = bd.getBusinessDatabase().eq("approval_id", flow.getId()).doQuery(ApprovalConfigPojo.class);
        approvalConfigs.forEach(node->{
            ApprovalUserNodeDTO dto = new ApprovalUserNodeDTO();
            List<String> userIds = JSON.parseArray(node.getAssignees()).toJavaList(String.class);
            dto.setNodeName(node.getNodeName());
            dto.setNodeOrder(node.getNodeOrder());
            dto.setAssignees(bd.getSystemDatabase().in("id", userIds).doQuery(XdapUsers.class));
            list.add(dto);
        });
        nodes.setProcessTitle(flow.getProcessTitle());
        nodes.setExplanation(flow.getExplanation());
        nodes.setNodeList(list);
        return nodes;
    }

    @Override
    public BenchmarkingReportPojo getReportDetail(String reportId) {
        BenchmarkingReportPojo benchmarkingReportPojo = bd.getBusinessDatabase().viewQueryMode(true)
                .view("getReportById").setVar("reportId", reportId).doQueryFirst(BenchmarkingReportPojo.class);
        XdapUsers user = bd.getSystemDatabase().eq("id", benchmarkingReportPojo.getCreateBy()).doQueryFirst(XdapUsers.class);
        if (user != null && user.getUsername() != null) {
            benchmarkingReportPojo.setCreateBy(user.getUsername());
        } else {
            benchmarkingReportPojo.setCreateBy("未知用户-" + benchmarkingReportPojo.getCreateBy());
        }
        return benchmarkingReportPojo;
    }

    @Override
    public ApprovalFlowNodeView getReportProcess(String flowId) {
        ApprovalFlowNodeView flowNodeView = new ApprovalFlowNodeView();
        ApprovalFlowPojo approvalFlow = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(ApprovalFlowPojo.class);
        if (approvalFlow == null) {
            return flowNodeView;
        }
        List<FlowNode> flowNodes = new ArrayList<>();
        List<ApprovalRecordPojo> allRecord = bd.getBusinessDatabase().eq("flow_id", approvalFlow.getId())
                .orderBy("approval_time", "asc").doQuery(ApprovalRecordPojo.class);
        BenchmarkingReportPojo report = bd.getBusinessDatabase().eq("id", approvalFlow.getTemplateId())
                .doQueryFirst(BenchmarkingReportPojo.class);
        // A null current node marks a completed flow, which processNextNode sets, so both fields
        // show "无".
        if (approvalFlow.getCurrentNode() != null) {
            ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id", approvalFlow.getId())
                    .eq("node_order", approvalFlow.getCurrentNode()).doQueryFirst(ApprovalConfigPojo.class);
            flowNodeView.setCurrentNode(currentNode.getNodeName());
            flowNodeView.setProcessor(getUserNames(JSON.parseArray(currentNode.getAssignees()).toJavaList(String.class)));
        } else {
            flowNodeView.setCurrentNode("无");
            flowNodeView.setProcessor("无");
        }
        flowNodeView.setProgressTitle(approvalFlow.getProcessTitle());
        flowNodeView.setContentName(report.getTitle());
        flowNodeView.setTemplateVersion(1);
        flowNodeView.setExplanation(approvalFlow.getExplanation());
        flowNodeView.setFlowStatus(approvalFlow.getFlowStatus());
        flowNodeView.setCreateBy(xdapDeptUsersService.selectUserByID(approvalFlow.getCreateBy()).getUsername());
        flowNodeView.setCreateTime(approvalFlow.getCreatedTime());
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase().eq("approval_id", flowId)
                .doQuery(ApprovalConfigPojo.class);
        // Records refer to nodes by name; when names repeat, the first configuration wins.
        Map<String, ApprovalConfigPojo> nodesMap = nodes.stream()
                .filter(config -> config.getNodeName() != null)
                .collect(Collectors.toMap(
                        ApprovalConfigPojo::getNodeName,
                        config -> config,
                        (existing, replacement) -> existing
                ));
        // groupingBy uses a HashMap, so levels are visited in no fixed order; the final sort makes
        // that irrelevant.
        Map<Integer, List<ApprovalRecordPojo>> levelMap = allRecord.stream()
                .collect(Collectors.groupingBy(
                        ApprovalRecordPojo::getApprovalLevel,
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.stream().sorted(Comparator.comparing(ApprovalRecordPojo::getApprovalTime)).collect(Collectors.toList())
                        )
                ));
        // Example: with records at levels 1 and 2, maxLevel is 2; the default of 1 only applies
        // when there are no records, and then the loop does not run.
        int maxLevel = levelMap.keySet().stream().max(Integer::compare).orElse(1);
        for (Map.Entry<Integer, List<ApprovalRecordPojo>> entry : levelMap.entrySet()) {
            int level = entry.getKey();
            Set<Integer> nodeList = new HashSet<>();
            List<ApprovalRecordPojo> records = entry.getValue();
            // The merge keeps the first entry of the time-sorted group, so a node decided twice at
            // one level shows its earliest record.
            List<ApprovalRecordPojo> uniqueRecords = new ArrayList<>(records.stream()
                    .collect(Collectors.toMap(
                            ApprovalRecordPojo::getNode,
                            Function.identity(),
                            (first, second) -> first
                    ))
                    .values());
            uniqueRecords.forEach(approvalRecordPojo -> {
                ApprovalConfigPojo approvalConfigPojo = nodesMap.get(approvalRecordPojo.getNode());
                if (approvalConfigPojo != null) {
                    flowNodes.add(getFlowNodeView(approvalConfigPojo, flowId, level));
                    nodeList.add(approvalConfigPojo.getNodeOrder());
                } else {
                    FlowNode flowNode = new FlowNode();
                    flowNode.setNode(approvalRecordPojo.getNode());
                    flowNode.setTodoUserName(approvalRecordPojo.getUserId());
                    flowNode.setResult(approvalRecordPojo.getResult());
                    flowNode.setApprovalTime(approvalRecordPojo.getApprovalTime());
                    flowNodes.add(flowNode);
                }
            });
            // Pending nodes are only added for the newest pass; earlier passes show only what
            // happened in them.
            if (level == maxLevel && Objects.equals(approvalFlow.getFlowStatus(), "APPROVING")) {
                nodes.forEach(node -> {
                    // Example: current node 2 with node 1 already recorded at this level adds
                    // nodes 2 and 3 as pending and skips node 1.
                    if (!nodeList.contains(node.getNodeOrder()) && node.getNodeOrder() >= approvalFlow.getCurrentNode()) {
                        flowNodes.add(getFlowNodeView(node, flowId, maxLevel));
                    }
                });
            }
        }
        // Pending nodes have no approval time and sort after recorded events, ordered among
        // themselves by node order.
        List<FlowNode> sortedNode = flowNodes.stream()
                .sorted(
                        Comparator.comparing(FlowNode::getApprovalTime,
                                        Comparator.nullsLast(Comparator.naturalOrder()))
                                .thenComparing(FlowNode::getNodeOrder)
                ).collect(Collectors.toList());
        flowNodeView.setFlowNodes(sortedNode);
        return flowNodeView;
    }

    /**
     * Describes one configured node at one level. With a record for that node and level, it shows
     * the result, "username:opinion", the time and who acted. Without one, it shows "待审批". The
     * node's assignees always go into undoUserName. Each call runs its own query and takes the
     * first matching row.
     */
    private FlowNode getFlowNodeView(ApprovalConfigPojo node, String flowId, int level) {
        FlowNode nodeView = new FlowNode();
        ApprovalRecordPojo approvalRecordPojo = bd.getBusinessDatabase().eq("flow_id", flowId).eq("node", node.getNodeName())
                .eq("approval_level", level).doQueryFirst(ApprovalRecordPojo.class);
        nodeView.setNodeOrder(node.getNodeOrder());
        nodeView.setNode(node.getNodeName());
        if (approvalRecordPojo != null) {
            nodeView.setResult(approvalRecordPojo.getResult());
            nodeView.setOpinions(Collections.singletonList(getUserNames(Collections.singletonList(approvalRecordPojo.getUserId())) + ":" + approvalRecordPojo.getOpinion()));
            nodeView.setApprovalTime(approvalRecordPojo.getApprovalTime());
            nodeView.setTodoUserName(getUserNames(Collections.singletonList(approvalRecordPojo.getUserId())));
        } else {
            nodeView.setResult("待审批");
            nodeView.setTodoUserName("");
        }
        nodeView.setUndoUserName(getUserNames(JSON.parseArray(node.getAssignees()).toJavaList(String.class)));
        return nodeView;
    }

    private String getUserNames(List<String> userIds) {
        // Joins usernames with single spaces and keeps the raw id for any id with no user;
        // ["u1","u9"] where only u1 exists gives u1's username followed by " u9". One query per
        // id; an empty list gives "".
        StringJoiner joiner = new StringJoiner(" ");
        for (String userId : userIds) {
            XdapUsers user = bd.getSystemDatabase().eq("id", userId).doQueryFirst(XdapUsers.class);
            if (user != null) {
                joiner.add(user.getUsername());
            } else {
                joiner.add(userId);
            }
        }
        return joiner.toString();
    }


}
