package com.alleria.self_development.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.ApprovalUserNodeDTO;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.controller.request.ApprovalNodeRequest;
import com.alleria.self_development.domain.dto.ActivitiDataAndRecordDTO;
import com.alleria.self_development.domain.dto.ActivitiDataDTO;
import com.alleria.self_development.domain.dto.ApprovalNodeDTO;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.dto.HandleApprovalDTO;
import com.alleria.self_development.domain.dto.ShowActivitiDTO;
import com.alleria.self_development.domain.enums.ApprovalOrderEnum;
import com.alleria.self_development.domain.enums.CurrentNodeEnum;
import com.alleria.self_development.domain.enums.DistributeStatusEnum;
import com.alleria.self_development.domain.enums.ParamOperationEnum;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.DataChangeCommentPojo;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.EngineReviewListPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.ParamApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.domain.view.FlowNode;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ActivitiProcessService;
import com.alleria.self_development.service.DataEntryEngineModelService;
import com.alleria.self_development.service.EngineParamDetailService;
import com.alleria.self_development.service.TemplateApprovalService;
import com.alleria.self_development.service.XdapDeptUsersService;
import com.alleria.self_development.utils.RedisLockUtils;

import java.sql.Timestamp;
import java.text.Collator;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivitiProcessServiceImpl implements ActivitiProcessService {

    @Resource
    private DataEntryEngineModelService dataEntryEngineModelService;

    @Resource
    private EngineParamDetailService engineParamDetailService;

    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    @Resource
    private TemplateApprovalService templateApprovalService;

    /**
     * Query builder used for every read and write. getBusinessDatabase() serves the workflow
     * tables, and getSystemDatabase() is used only to look up XdapUsers names.
     */
    @Resource
    private BusinessDatabase bd;

    @Resource
    private RedisLockUtils redisLockUtil;

    /**
     * The service's own bean. Calls to processApproval, cancelProcess, updateTasks,
     * processNextNode and addNodeTodo go through it instead of `this`, so they pass through the
     * Spring bean.
     */
    @Resource
    private ActivitiProcessService myself;

    /**
     * Lock keys are this prefix plus the approval id, ':' and the node name, for example
     * "data:lock:<approvalId>:会签". handleApproval, handleReturnToNode and handleReturn therefore
     * contend for the same key on the same node.
     */
    private static final String FLOW_LOCK_PREFIX = "data:lock:";
    /**
     * Lifetime, in seconds, passed to every tryLock call. Each lock is released in a finally block
     * using the random value that acquired it.
     */
    private static final int FLOW_LOCK_EXPIRE_SECONDS = 5;

    /**
     * Rejects a missing flow and flows whose status is REFUSE or PASSED, then splits
     * approverPersons on commas; "u1,u2" gives [u1, u2]. A withdrawn flow passes this check, but
     * cancelProcess has already set approver_persons to "", so the list is [""] and no user id
     * matches.
     */
    private static List<String> currentAssignees(EngineReviewListPojo reviewListPojo) {
        if (reviewListPojo == null || Objects.equals(reviewListPojo.getStatusCode(), ParamValueVersionEnum.REFUSE.getCode()) || Objects.equals(reviewListPojo.getStatusCode(), ParamValueVersionEnum.PASSED.getCode()) ) {
            throw new CommonException("无效的审批记录请检查是否已经审批完成或被拒绝");
        }

        // 解析当前处理人列表
        String currentAssignees = reviewListPojo.getApproverPersons();
        return Arrays.asList(currentAssignees.split(","));
    }

    /**
     * Builds the change list a user is about to submit for approval. It returns one DTO per
     * pending row, sorted for display, and stores one DataChangeCommentPojo per row in a single
     * batch.
     */
    @Override
    @Transactional
    public List<ActivitiDataDTO> initiateApproval(String modelID, String userID) {
        List<EngineParamDetailPojo> engineParamDetailPojos;
        // Any exception from the query, including the deliberate empty-result throw just below, is
        // replaced by the one error message in the catch block.
        try {
            // Keeps only rows of the model's newest version whose operation is UPDATE and whose
            // lastUpdatedBy equals userID. A null lastUpdatedBy is compared as "" so it never
            // matches, and a null userID throws and is caught below.
            engineParamDetailPojos = engineParamDetailService.selectByModelNewVersion(modelID).stream().filter(x -> ParamOperationEnum.UPDATE.toString().equals(x.getOperation()) && userID.equals(x.getLastUpdatedBy() == null ? "" : x.getLastUpdatedBy())).collect(Collectors.toList());
            if (ObjectUtils.isEmpty(engineParamDetailPojos)) {
                throw new CommonException("");
            }
        } catch (Exception e) {
            throw new CommonException("找不到机型ID对应的参数或机型参数里最新版本没有UPDATE的数据");
        }
        List<ActivitiDataDTO> activitiDataDTOS = new ArrayList<>();
        ArrayList<DataChangeCommentPojo> changeComments = new ArrayList<>();
        for (EngineParamDetailPojo engineParamDetailPojo : engineParamDetailPojos) {
            String parameterId = engineParamDetailPojo.getParameterId();
            // Looks up the parameter-template row by id and uses the first match. A missing
            // template aborts the whole call before anything is inserted.
            List<ParameterPojo> parameters = bd.getBusinessDatabase().eq("id",parameterId).doQuery( ParameterPojo.class);
            if (ObjectUtils.isEmpty(parameters)){
                throw new CommonException("未找到对应参数模板中的参数");
            }
            ParameterPojo parameter = parameters.get(0);
            String changeComment = "";
            String operation = engineParamDetailPojo.getOperation();
            // minorVersion holds the pending new value and parameterValue the current one. For
            // example, current "10" with pending "12" gives "修改:10改为12", and an empty current
            // value gives "填写为:12". Because of the filter above, every row reaching this loop is
            // an UPDATE, so the INSERT and DELETE branches do not fire for them.
            if (ParamOperationEnum.UPDATE.toString().equals(operation)) {
                String oldValue = StringUtils.isEmpty(engineParamDetailPojo.getParameterValue()) ? "" : engineParamDetailPojo.getParameterValue();
                if (ObjectUtils.isEmpty(oldValue)) {
                    changeComment = "填写为:" + engineParamDetailPojo.getMinorVersion();
                }else {
                    changeComment = "修改:" + oldValue + "改为" +engineParamDetailPojo.getMinorVersion();
                }
            }
            if (ParamOperationEnum.INSERT.toString().equals(operation)) {
                changeComment = "新增";
            }
            if (ParamOperationEnum.DELETE.toString().equals(operation)) {
                changeComment = "删除";
            }
            DataEntryEngineModelPojo modelPojo = dataEntryEngineModelService.selectBymodelId(engineParamDetailPojo.getEngineModelId());
            if (ObjectUtils.isEmpty(modelPojo)) {
                throw new CommonException("该发动机型号不存在");
            }
            // 创建 DTO 对象 发起记录
            ActivitiDataDTO activitiDataDTO = new ActivitiDataDTO();
            // Copies the matching properties, then overrides parameterValue with the pending value
            // so the DTO shows what the row will become.
            BeanUtils.copyProperties(engineParamDetailPojo, activitiDataDTO);
            activitiDataDTO.setParameterValue(engineParamDetailPojo.getMinorVersion());
            activitiDataDTO.setChangeComment(changeComment);
            activitiDataDTO.setEngineModelName(modelPojo.getModelName());
            activitiDataDTO.setPartsName(parameter.getPartsName());
            //保存修改记录
            DataChangeCommentPojo dataChangeCommentPojo = new DataChangeCommentPojo();
            // "id" is excluded so the comment row gets its own id. The link back to the parameter
            // row is kept in paramDetailId instead.
            BeanUtils.copyProperties(engineParamDetailPojo, dataChangeCommentPojo, "id");
            dataChangeCommentPojo.setPartsName(parameter.getPartsName());
            dataChangeCommentPojo.setParamDetailId(engineParamDetailPojo.getId());
            dataChangeCommentPojo.setChangeComment(changeComment);
            dataChangeCommentPojo.setUnit(parameter.getUnit());
            dataChangeCommentPojo.setParameterValue(engineParamDetailPojo.getMinorVersion());
            dataChangeCommentPojo.setCreatedBy(userID);
            dataChangeCommentPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            activitiDataDTOS.add(activitiDataDTO);
            changeComments.add(dataChangeCommentPojo);
        }
        // Inserts everything in one batch after the loop, so an exception thrown for any row
        // leaves no comment rows from this call.
        bd.getBusinessDatabase().doBatchInsert(changeComments);
        return sortValueChange(activitiDataDTOS);
    }

    @Override
    public void startActiviti(ApprovalNodeRequest approvalNodeRequest) {
        // 1、获取基本信息
        String processTitle = approvalNodeRequest.getProcessTitle();
        String userId = approvalNodeRequest.getUserId();

        // 2、校验审批节点
        ApprovalNodeDTO firstNode = approvalNodeRequest.getNodeList()
                .stream()
                .min(Comparator.comparingInt(ApprovalNodeDTO::getNodeOrder))
                .orElseThrow(() -> new RuntimeException("审批环节配置不能为空"));

        // 3. 查询机型信息
        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id",approvalNodeRequest.getModelId()).doQueryFirst(DataEntryEngineModelPojo.class);
        if (ObjectUtils.isEmpty(model)) {
            throw new CommonException("机型不存在，请检查");
        }
        TodoTaskPojo filledTodo = bd.getBusinessDatabase().eq("model_id",model.getId())
                .eq("data_type", CurrentNodeEnum.REPAIR.getDesc())
                .eq("is_delete",0).eq("owner_id",userId)
                .eq("process_title", model.getModelName()+"-填写参数任务")
                .doQueryFirst(TodoTaskPojo.class);
        if (filledTodo != null){
            // These are rows assigned to this filler in the current major version that still have
            // no pending value (null minor_version) and whose status is draft or unset. Any such
            // row blocks submission.
            List<EngineParamDetailPojo> toBeFilledParams = bd.getBusinessDatabase().eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .eq("filled_by", userId)
                    .isNull("minor_version")
                    .in("version_status", Arrays.asList(ParamValueVersionEnum.DRAFT.getCode(), null))
                    .doQuery(EngineParamDetailPojo.class);
            if (!ObjectUtils.isEmpty(toBeFilledParams)){
                throw new CommonException("填写人在当前机型的参数未全部填写完成，请检查");
            }
        }
        // Every row of the current major version last updated by this user becomes part of the
        // flow. The update further down stamps these rows with the approval id.
        List<EngineParamDetailPojo> paramList = bd.getBusinessDatabase().eq("engine_model_id", model.getId()).eq("major_version", model.getVersionNumber()).eq("last_updated_by", userId).doQuery(EngineParamDetailPojo.class);
        if (paramList.isEmpty()) {
            throw new CommonException("没有找到您需要填写的参数");
        }

        XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(userId);
        // Falls back to null when the user lookup returns nothing. Note that the start-record
        // insert later in this method dereferences the same lookup without that fallback.
        String createBy = ObjectUtils.isNotEmpty(xdapUsers) ? xdapUsers.getUsername() : null;

        // 4、生成审批流
        String approvalId = UUID.randomUUID().toString();

        // 4.1 存在之前的流程时，删除其拒绝待办
        if (approvalNodeRequest.getFlowId() != null && !approvalNodeRequest.getFlowId().isEmpty()) {
                bd.getBusinessDatabase().eq("document_no", approvalNodeRequest.getFlowId()).eq("data_type","数据拒绝").update("is_delete", 1).doUpdate(TodoTaskPojo.class);
        }

         // The review record is the flow's state. status_code tracks progress, node_name and
         // approver_persons name the current node, return_num counts cancellations, and pre_node
         // is -1 when there is no direct-send target (getIsDirect tests exactly that).
         EngineReviewListPojo engineReviewListPojo = new EngineReviewListPojo();
         engineReviewListPojo.setId(approvalId);
         engineReviewListPojo.setModelId(model.getId());
         engineReviewListPojo.setModelName(model.getModelName());
         engineReviewListPojo.setYcOrOth(model.getYcOrOth());
         engineReviewListPojo.setProcessTopic(processTitle);
         engineReviewListPojo.setStatusCode(ParamValueVersionEnum.UNDER.getCode());
         engineReviewListPojo.setApplicant(userId);
         engineReviewListPojo.setStatusDescription(ParamValueVersionEnum.UNDER.getDesc());
        engineReviewListPojo.setNodeName(firstNode.getNodeName());
        engineReviewListPojo.setApproverPersons(String.join(",",firstNode.getAssignees()));
         engineReviewListPojo.setReviewComment(approvalNodeRequest.getComment());
         engineReviewListPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
         engineReviewListPojo.setCreatedBy(userId);
         engineReviewListPojo.setObjectVersionNumber(model.getVersionNumber());
         engineReviewListPojo.setReturnNum(0);
         engineReviewListPojo.setPreNode(-1);
         bd.getBusinessDatabase().doInsert(engineReviewListPojo);

        // 5. 创建待办任务
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String assigneeId : firstNode.getAssignees()) {
            TodoTaskPojo todoTaskPojo = new TodoTaskPojo();
            todoTaskPojo.setDocumentNo(approvalId);
            todoTaskPojo.setProcessTitle(processTitle);
            todoTaskPojo.setCurrentNode(ApprovalOrderEnum.PROOFREAD.getDesc());
            todoTaskPojo.setCurrentProcessor(JSON.toJSONString(firstNode.getAssignees()));
            todoTaskPojo.setModelId(model.getId());
            todoTaskPojo.setVersionNumber(model.getVersionNumber());
            todoTaskPojo.setOwnerId(assigneeId);
            todoTaskPojo.setDataType(CurrentNodeEnum.DATAAPPROVAL.getDesc());
            todoTaskPojo.setModelName(model.getModelName());
            todoTaskPojo.setCreatedById(userId);
            todoTaskPojo.setCreatedBy(createBy);
            todoTaskPojo.setCreationDate(engineReviewListPojo.getCreationDate());
            todoTaskPojo.setIsDelete(0);
            list.add(todoTaskPojo);
        }
        bd.getBusinessDatabase().doBatchInsert(list);

        InitiatedTaskPojo initiatedTaskPojo = new InitiatedTaskPojo();
        initiatedTaskPojo.setDocumentNo(approvalId);
        initiatedTaskPojo.setProcessTitle(processTitle);
        initiatedTaskPojo.setCurrentNode(ApprovalOrderEnum.PROOFREAD.getDesc());
        initiatedTaskPojo.setCurrentProcessor(JSON.toJSONString(firstNode.getAssignees()));
        initiatedTaskPojo.setCreatedById(userId);
        initiatedTaskPojo.setCreatedBy(createBy);
        initiatedTaskPojo.setDataType(CurrentNodeEnum.DATAAPPROVAL.getDesc());
        initiatedTaskPojo.setModelName(model.getModelName());
        initiatedTaskPojo.setCreationDate(engineReviewListPojo.getCreationDate());
        initiatedTaskPojo.setIsDelete(0);
        // enableReturn 1 on the applicant's entry. updateTasks later sets it to 0 when the flow
        // advances or is cancelled, and addNodeTodo sets it to 1 again on restart or direct send.
        initiatedTaskPojo.setEnableReturn(1);
        bd.getBusinessDatabase().doInsert(initiatedTaskPojo);

        List<String> collected = paramList.stream().map( x-> x.getId()).collect(Collectors.toList());
        // Stamps the bound rows with status UNDER and approval_id. The later lookups by
        // approval_id (continueApproval, directSendingApproval, showActivitiData) depend on this
        // stamp.
        bd.getBusinessDatabase().update("version_status", ParamValueVersionEnum.UNDER.getCode()).update("approval_id",approvalId)
                .update("last_update_date", new Date()).in("id", collected).doUpdate( EngineParamDetailPojo.class);


        // 6. 保存审批配置，跳过未指派审批人的节点并顺延后续节点的顺序
        int skipped = 0;
        List<ApprovalConfigPojo> approvalConfigs = new ArrayList<>();
        for (ApprovalNodeDTO nodeDTO : approvalNodeRequest.getNodeList()) {
            if (ObjectUtils.isEmpty(nodeDTO.getAssignees())){
                skipped++;
                continue;
            }
            Integer nodeOrder = nodeDTO.getNodeOrder() - skipped;
            ApprovalConfigPojo config = new ApprovalConfigPojo();
            config.setApprovalId(approvalId);
            config.setNodeName(nodeDTO.getNodeName());
            config.setAssignees(String.join(",", nodeDTO.getAssignees()));
            config.setNodeOrder(nodeOrder);
            config.setCreatedBy(userId);
            config.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            approvalConfigs.add(config);
        }

        bd.getBusinessDatabase().doBatchInsert(approvalConfigs);

        //保存审批记录
        bd.getBusinessDatabase().doInsert(new ParamApprovalRecordPojo(approvalId,"发起审批",xdapDeptUsersService.selectUserByID(userId).getUsername(),"发起审批",Timestamp.valueOf(LocalDateTime.now()),"提交流程",firstNode.getNodeOrder(),Timestamp.valueOf(LocalDateTime.now()),1));
        TodoTaskPojo todoTaskPojo = bd.getBusinessDatabase().eq("owner_id", userId).eq("model_id", model.getId()).eq("data_type", "数据维护").eq("is_delete", 0).doQueryFirst(TodoTaskPojo.class);
        if (todoTaskPojo != null) {
            bd.getBusinessDatabase().update("is_delete",1).update("current_node", "已维护").update("last_update_date", new Date()).eq("document_no",todoTaskPojo.getDocumentNo()).doUpdate(TodoTaskPojo.class);
            CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();
            BeanUtils.copyProperties(todoTaskPojo, completedTaskPojo);
            completedTaskPojo.setCurrentProcessor(null);
            completedTaskPojo.setId(UUID.randomUUID().toString().replace("-", ""));
            completedTaskPojo.setDocumentNo(todoTaskPojo.getDocumentNo());
            completedTaskPojo.setCreationDate(engineReviewListPojo.getCreationDate());
            completedTaskPojo.setIsDelete(0);
            completedTaskPojo.setCurrentNode("已维护");
            bd.getBusinessDatabase().doInsert(completedTaskPojo);

            InitiatedTaskPojo initiatedTask = new InitiatedTaskPojo();
            BeanUtils.copyProperties(todoTaskPojo, initiatedTask);
            initiatedTask.setCurrentProcessor(null);
            initiatedTask.setId(UUID.randomUUID().toString().replace("-", ""));
            initiatedTask.setDocumentNo(todoTaskPojo.getDocumentNo());
            initiatedTask.setCreationDate(engineReviewListPojo.getCreationDate());
            initiatedTask.setIsDelete(0);
            initiatedTask.setCurrentNode("已维护");
            bd.getBusinessDatabase().doInsert(initiatedTask);

        }
    }

    /**
     * Entry point for one approver's decision. READ_COMMITTED lets the duplicate-action check
     * inside the lock see records committed by other transactions.
     */
    @Override
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public String handleApproval(HandleApprovalDTO handleApprovalDTO) {
        String approvalId = handleApprovalDTO.getApprovalId();
        String approver = handleApprovalDTO.getUserId();

        // 验证流程实例有效性
        EngineReviewListPojo reviewListPojo = bd.getBusinessDatabase().eq("id",approvalId).doQueryFirst(EngineReviewListPojo.class);
        // Throws for a missing, refused or passed flow before any lock is taken.
        List<String> assigneeList = currentAssignees(reviewListPojo);
        // 检查审批人资格
        if (!assigneeList.contains(approver)) {
            throw new CommonException("当前用户无权限处理此审批环节");
        }

        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", reviewListPojo.getModelId()).doQueryFirst(DataEntryEngineModelPojo.class);

        // These are the creator's rows in the model's current major version. They are passed down
        // so the final node knows which rows to promote.
        List<EngineParamDetailPojo> list = bd.getBusinessDatabase().eq("engine_model_id",model.getId())
                .eq("major_version",model.getVersionNumber()).eq("last_updated_by",reviewListPojo.getCreatedBy()).doQuery(EngineParamDetailPojo.class);


        // The newest record by operate_time. Its approval_level identifies the current pass;
        // restarts, direct sends and returns each open a new level.
        ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id",approvalId).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);

        // 当前节点配置；会签节点不查重，但同样加锁：最后两位会签人同时提交时，后提交者须看到前者已提交的记录
        ApprovalConfigPojo approvalConfigPojo = bd.getBusinessDatabase().eq("approval_id", approvalId).eq("node_name", reviewListPojo.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);
        // 使用分布式锁确保同节点并发安全
        String lockKey = FLOW_LOCK_PREFIX + approvalId + ":" + reviewListPojo.getNodeName();
        String lockValue = UUID.randomUUID().toString();
        boolean lockAcquired = redisLockUtil.tryLock(
                lockKey,
                lockValue,
                FLOW_LOCK_EXPIRE_SECONDS,
                TimeUnit.SECONDS
        );

        // Fails immediately instead of waiting, so a second click on the same node gets an error.
        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }

        try {
            // On an ordinary node a single action settles the node, so any record already at this
            // node and level means another assignee acted first. The countersign node "会签" needs
            // one record per assignee and skips this check.
            if (!Objects.equals(reviewListPojo.getNodeName(), "会签")) {
                // 检查节点是否已被处理
                int processedCount = bd.getBusinessDatabase().eq("approval_id", approvalId)
                        .eq("node_name", reviewListPojo.getNodeName())
                        .eq("approval_level", lastedRecord.getApprovalLevel())
                        .doQuery(ParamApprovalRecordPojo.class).size();

                if (processedCount > 0) {
                    throw new CommonException("此节点已被他人处理");
                }
            }

            // Runs inside the lock and the current transaction. The lock is released in the
            // finally block whether or not this throws.
            myself.processApproval(reviewListPojo, handleApprovalDTO, approvalConfigPojo,lastedRecord,list);
        } finally {
            redisLockUtil.unlock(lockKey, lockValue);
        }
        return "已审批";
    }

    @Override
    public void processApproval(EngineReviewListPojo flow, HandleApprovalDTO request, ApprovalConfigPojo currentNode, ParamApprovalRecordPojo lastedRecord, List<EngineParamDetailPojo> list) {
        // The record is tagged with lastedRecord's level so checkNodeComplete and the duplicate
        // check count it in the current pass.
        bd.getBusinessDatabase().doInsert(new ParamApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), request.getUserId(), request.getOperator(), Timestamp.valueOf(LocalDateTime.now()), request.getComment(), currentNode.getNodeOrder(), Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel()));
        //2.1 删除其他审批人的待办
        if (!Objects.equals(currentNode.getNodeName(), "会签")) {
            bd.getBusinessDatabase().eq("document_no", flow.getId()).eq("current_node", currentNode.getNodeName()).ne("owner_id", request.getUserId()).update("is_delete", 1).update("last_update_date", Timestamp.valueOf(LocalDateTime.now())).doUpdate(TodoTaskPojo.class);
        }

        // 3. 标记当前待办为已完成
        bd.getBusinessDatabase().eq("document_no", flow.getId()).eq("current_node", currentNode.getNodeName()).eq("owner_id", request.getUserId()).update("is_delete", 1).update("last_update_date", Timestamp.valueOf(LocalDateTime.now())).doUpdate(TodoTaskPojo.class);

        //3.1 新增已办
        CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();
        completedTaskPojo.setDocumentNo(flow.getId());
        completedTaskPojo.setCreatedById(request.getUserId());
        completedTaskPojo.setCreatedBy(xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername());
        completedTaskPojo.setCurrentNode(currentNode.getNodeName());
        // Stores the node's assignees as a JSON array; "a,b" becomes ["a","b"].
        completedTaskPojo.setCurrentProcessor(JSON.toJSONString(currentNode.getAssignees().split(",")));
        completedTaskPojo.setDataType("数据审批");
        completedTaskPojo.setOwnerId(request.getUserId());
        completedTaskPojo.setProcessTitle(flow.getProcessTopic());
        completedTaskPojo.setCreationDate(flow.getCreationDate());
        completedTaskPojo.setIsDelete(0);
        completedTaskPojo.setModelId(flow.getModelId());

        bd.getBusinessDatabase().doInsert(completedTaskPojo);
        //如果是驳回
        if ("REJECT".equals(request.getOperator())) {
            myself.cancelProcess(flow, currentNode, ParamValueVersionEnum.REFUSE, request.getUserId());
            return;
        }else {

            //4 判断是否需要进入下一节点（当前节点审批完成）
            myself.processNextNode(flow, currentNode, request.getUserId(),list);
        }
    }

    /**
     * Counts the records for this node at the latest level. For "会签" the node is complete only
     * when the count equals the number of assignees (for "a,b,c", exactly 3); any other node needs
     * one record. The record just inserted by processApproval is included in the count.
     */
    public boolean checkNodeComplete(EngineReviewListPojo flow, ApprovalConfigPojo node) {
        ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id",flow.getId()).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);
        Integer processedCount = bd.getBusinessDatabase().eq("approval_id", flow.getId())
                .eq("node_name", node.getNodeName())
                .eq("approval_level", lastedRecord.getApprovalLevel())
                .doQuery(ParamApprovalRecordPojo.class).size();
        // 判断节点审批是否完成
        if ("会签".equals(node.getNodeName())) {
            return processedCount.equals(Arrays.asList(node.getAssignees().split(",")).size());
        } else {
            return processedCount >= 1;
        }
    }

    @Override
    public void cancelProcess(EngineReviewListPojo flow, ApprovalConfigPojo node, ParamValueVersionEnum status, String userId) {
        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id",flow.getModelId()).doQueryFirst(DataEntryEngineModelPojo.class);
        // 标记当前节点的所有待办为已取消
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .eq("current_node", node.getNodeName())
                .update("is_delete", 1)
                .update("last_update_date",Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);

        // Resets the creator's rows in the current major version to DRAFT with an empty operation.
        // approval_id is left unchanged, so directSendingApproval and continueApproval can still
        // find the rows by approval id.
        bd.getBusinessDatabase().update("version_status",ParamValueVersionEnum.DRAFT.getCode())
                .update("operation","")
                .update("last_update_date", new Date())
                .eq("last_updated_by",flow.getCreatedBy())
                .eq("engine_model_id",flow.getModelId())
                .eq("major_version",model.getVersionNumber())
                .doUpdate(EngineParamDetailPojo.class);

        // 更新流程状态
        bd.getBusinessDatabase().update("status_code",status.getCode())
                .update("status_description",status.getDesc())
                .update("approver_persons","")
                .update("last_update_date",new Date())
                .update("return_num",flow.getReturnNum() + 1)
                .update("pre_node",node.getNodeOrder())
                .update("node_name", "")
                .eq("id",flow.getId()).doUpdate(EngineReviewListPojo.class);

        if (status == ParamValueVersionEnum.REFUSE) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(userId);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(userId).getUsername());
            todoTask.setCurrentNode("编制");
            todoTask.setDataType("数据拒绝");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreationDate());
            todoTask.setIsDelete(0);
            todoTask.setModelId(flow.getModelId());
            todoTask.setModelName(flow.getModelName());
            todoTask.setProcessTitle(flow.getProcessTopic());
            todoTask.setStatusCode(flow.getStatusDescription());
            todoTask.setVersionNumber(0);
            todoTask.setOwnerId(flow.getCreatedBy());
            todoTask.setCurrentProcessor(JSON.toJSONString(Collections.singletonList(flow.getCreatedBy())));
            bd.getBusinessDatabase().doInsert(todoTask);
        }
        // Marks the applicant's initiated and completed entries as "编制" with enableReturn 0.
        myself.updateTasks(flow,"编制",0,node);
    }

    /**
     * Writes the current node label and processor list onto every initiated and completed entry of
     * the flow. enable_return is written only to initiated entries. A null node writes an empty
     * processor, as the final node does when the flow passes.
     */
    @Override
    public void updateTasks(EngineReviewListPojo flow,String status,Integer enableReturn,ApprovalConfigPojo currentNode) {
        bd.getBusinessDatabase()
                .update("current_node", status)
                .update("last_update_date", new Date())
                .update("current_processor", currentNode == null ? "" : JSON.toJSONString(currentNode.getAssignees().split(",")))
                .eq("document_no", flow.getId())
                .update("enable_return",enableReturn)
                .doUpdate(InitiatedTaskPojo.class);
        bd.getBusinessDatabase()
                .update("current_node", status)
                .update("last_update_date", new Date())
                .update("current_processor", currentNode == null ? "" : JSON.toJSONString(currentNode.getAssignees().split(",")))
                .eq("document_no", flow.getId())
                .doUpdate(CompletedTaskPojo.class);
    }

    @Override
    public void processNextNode(EngineReviewListPojo flow, ApprovalConfigPojo currentNode,String userId,List<EngineParamDetailPojo> list) {
        // The next node is looked up by nodeOrder + 1, which relies on node orders being
        // contiguous (see startActiviti and updateNode).
        ApprovalConfigPojo nextNode = bd.getBusinessDatabase().eq("approval_id", flow.getId()).eq("node_order", currentNode.getNodeOrder() + 1).doQueryFirst(ApprovalConfigPojo.class);

        if (checkNodeComplete(flow, currentNode)) {
            //存在下一个节点
            if (nextNode != null) {
                myself.addNodeTodo(flow, nextNode, userId, 0);
            } else {
                // Last node reached: labels every initiated and completed entry with PASSED's
                // description and clears their processor.
                myself.updateTasks(flow,ParamValueVersionEnum.PASSED.getDesc(),0,null);


                DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id",flow.getModelId()).doQueryFirst(DataEntryEngineModelPojo.class);
                // oldDetails covers rows of the current version with is_distributed_res other than
                // 2. emptyParameters is the subset of those with no parameter_value yet.
                List<EngineParamDetailPojo> oldDetails = bd.getBusinessDatabase().eq("engine_model_id", flow.getModelId()).eq("major_version", model.getVersionNumber()).ne("is_distributed_res", 2).doQuery(EngineParamDetailPojo.class);
                List<String> ids = list.stream().map(EngineParamDetailPojo::getId).collect(Collectors.toList());
                List<EngineParamDetailPojo> emptyParameters = bd.getBusinessDatabase().eq("engine_model_id", flow.getModelId()).eq("major_version", model.getVersionNumber()).ne("is_distributed_res", 2).isNull("parameter_value").doQuery(EngineParamDetailPojo.class);
                List<EngineParamDetailPojo> toBePassed = new ArrayList<>();
                // If none of those rows has a value yet (the first fill of a version), the pending
                // values are written in place. Otherwise the whole version is copied forward so
                // the earlier version is preserved.
                if (emptyParameters.size() == oldDetails.size()) {
                    // 当前版本参数全部为空，直接在当前版本上写入
                    for (EngineParamDetailPojo item : list) {
                        bd.getBusinessDatabase().eq("id",item.getId())
                                .update("parameter_value",item.getMinorVersion())
                                .update("minor_version",null)
                                .doUpdate(EngineParamDetailPojo.class);
                        toBePassed.add(item);
                    }
                }else {
                    //复制一份param新版本
                    List<EngineParamDetailPojo> toInsert = new ArrayList<>();
                    // Every row of the current version is copied, including rows with
                    // is_distributed_res 2. For example, at version 3 with 10 rows of which 2 were
                    // changed, 10 rows are inserted at version 4, the 2 changed ones carrying
                    // their pending value as parameter_value, and version 3 is left untouched.
                    List<EngineParamDetailPojo> allOldParams = bd.getBusinessDatabase().eq("engine_model_id", flow.getModelId()).eq("major_version", model.getVersionNumber()).doQuery(EngineParamDetailPojo.class);
                    model.setVersionNumber(model.getVersionNumber() + 1);

                    for (EngineParamDetailPojo oldDetail : allOldParams) {
                        // 创建新的 EngineParamDetailPojo 对象，复制除id外的所有属性
                        EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
                        BeanUtils.copyProperties(oldDetail, engineParamDetailPojo, "id");

                        //如果是本次修改的 修改后才加入下个版本
                        if (ids.contains(oldDetail.getId())) {
                            engineParamDetailPojo.setParameterValue(oldDetail.getMinorVersion());
                            engineParamDetailPojo.setMinorVersion(null);
                            toBePassed.add(engineParamDetailPojo);
                        }
                        //所有都要加入下个版本
                        engineParamDetailPojo.setMajorVersion(model.getVersionNumber());
                        toInsert.add(engineParamDetailPojo);
                    }
                    bd.getBusinessDatabase().doBatchInsert(toInsert);

                    // The model's version_number is raised to match, so later queries by
                    // major_version address the new copy.
                    bd.getBusinessDatabase().update("version_number",model.getVersionNumber())
                            .eq("id",flow.getModelId())
                            .doUpdate(DataEntryEngineModelPojo.class);
                }
                List<String> toBePassedIds = toBePassed.stream().map(EngineParamDetailPojo::getId).collect(Collectors.toList());
                
                // Marks the promoted rows PASSED and clears last_updated_by. After that they no
                // longer match the creator-based lookups in startActiviti, handleApproval and
                // cancelProcess.
                bd.getBusinessDatabase().update("version_status" ,ParamValueVersionEnum.PASSED.getCode())
                        .update("last_update_date", new Date())
                        .update("last_updated_by",null)
                        .in("id",toBePassedIds)
                        .doUpdate(EngineParamDetailPojo.class);

                // 最后一个节点，流程结束
                bd.getBusinessDatabase().update("status_code", ParamValueVersionEnum.PASSED.getCode())
                          .update("status_description",ParamValueVersionEnum.PASSED.getDesc())
                          .update("approver_persons","")
                          .update("last_update_date",new Date())
                          .update("pre_node",-1)
                          .update("node_name", null)
                          .eq("id",flow.getId()).doUpdate(EngineReviewListPojo.class);

                // 判断是否分发完成
                List<EngineParamDetailPojo> finishDetails = bd.getBusinessDatabase().eq("engine_model_id", flow.getModelId())
                        .eq("major_version", model.getVersionNumber())
                        .ne("is_distributed_res", 2)
                        .eq("version_status", ParamValueVersionEnum.PASSED.getCode())
                        .doQuery(EngineParamDetailPojo.class);

                // When the model is in DISTRIBUTED state and the PASSED count equals the earlier
                // row count (for example 8 of 8), the model is marked COMPLETE and those rows have
                // their distribution fields cleared and return to DRAFT.
                if (Objects.equals(model.getDistributeStatus(), DistributeStatusEnum.DISTRIBUTED.getCode()) && oldDetails.size() == finishDetails.size()) {
                    bd.getBusinessDatabase().eq("id", model.getId()).update("distribute_status", DistributeStatusEnum.COMPLETE.getCode()).doUpdate(DataEntryEngineModelPojo.class);
                    List<String> collected = finishDetails.stream().map(EngineParamDetailPojo::getId).collect(Collectors.toList());
                    bd.getBusinessDatabase().update("is_distributed_res", 0)
                            .update("is_distributed_filled", 0)
                            .update("responsible_person_id", null)
                            .update("filled_by",null)
                            .update("minor_version",null)
                            .update("version_status", ParamValueVersionEnum.DRAFT.getCode())
                            .in("id", collected).doUpdate(EngineParamDetailPojo.class);
                }


            }
        }
    }

    @Override
    public void addNodeTodo(EngineReviewListPojo flow, ApprovalConfigPojo node, String createBy, Integer enableReturn) {
        //更改此时的审批节点
        bd.getBusinessDatabase().update("approver_persons",node.getAssignees())
                .update("node_name",node.getNodeName())
                .update("last_update_date",new Date())
                .update("pre_node",-1)
                .eq("id",flow.getId())
                .doUpdate(EngineReviewListPojo.class);

        // 创建新待办任务
        DataEntryEngineModelPojo modelPojo = dataEntryEngineModelService.selectBymodelId(flow.getModelId());
        for (String nextAssId : node.getAssignees().split(",")) {
            TodoTaskPojo todoTaskPojo = new TodoTaskPojo();
            todoTaskPojo.setDocumentNo(flow.getId());
            todoTaskPojo.setProcessTitle(flow.getProcessTopic());
            todoTaskPojo.setCurrentNode(node.getNodeName());
            todoTaskPojo.setCurrentProcessor(JSON.toJSONString(Arrays.asList(node.getAssignees().split(","))));
            todoTaskPojo.setModelId(flow.getModelId());
            todoTaskPojo.setVersionNumber(modelPojo.getVersionNumber());
            todoTaskPojo.setOwnerId(nextAssId);
            todoTaskPojo.setDataType(CurrentNodeEnum.DATAAPPROVAL.getDesc());
            todoTaskPojo.setModelName(modelPojo.getModelName());
            todoTaskPojo.setCreatedById(createBy);
            todoTaskPojo.setCreatedBy(xdapDeptUsersService.selectUserByID(createBy).getUsername());
            todoTaskPojo.setCreationDate(flow.getCreationDate());
            todoTaskPojo.setIsDelete(0);
            bd.getBusinessDatabase().doInsert(todoTaskPojo);
        }
        myself.updateTasks(flow,node.getNodeName(),enableReturn,node);
    }

    @Override
    @Transactional
    public void updateFlowTitle(String flowId, String title) {
        EngineReviewListPojo flow =  bd.getBusinessDatabase().eq("id",flowId).ne("status_code",ParamValueVersionEnum.PASSED.getCode()).doQueryFirst(EngineReviewListPojo.class);
        if (flow == null){
            throw new CommonException("流程不存在");
        }
        if (Objects.equals(title, flow.getProcessTopic())) {
            return;
        }

        bd.getBusinessDatabase().eq("id",flowId).update("process_topic",title).doUpdate(EngineReviewListPojo.class);
        bd.getBusinessDatabase().eq("document_no",flowId).update("process_title",title).doUpdate(TodoTaskPojo.class);
        bd.getBusinessDatabase().eq("document_no",flowId).update("process_title",title).doUpdate(CompletedTaskPojo.class);
        bd.getBusinessDatabase().eq("document_no",flowId).update("process_title",title).doUpdate(InitiatedTaskPojo.class);
    }

    @Override
    public void continueApproval(String flowId, String userId) {
        EngineReviewListPojo reviewListPojo = bd.getBusinessDatabase().eq("id",flowId).doQueryFirst(EngineReviewListPojo.class);
        if (reviewListPojo == null){
            throw new CommonException("流程不存在");
        }
        bd.getBusinessDatabase()
                .eq("document_no", reviewListPojo.getId())
                .update("is_delete", 1)
                .update("last_update_date",Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);

        ApprovalConfigPojo firstNode =
                bd.getBusinessDatabase().eq("approval_id",reviewListPojo.getId()).orderBy("node_order","asc").doQueryFirst(ApprovalConfigPojo.class);

        if (!Objects.equals(reviewListPojo.getStatusCode(), ParamValueVersionEnum.UNDER.getCode())){
            reviewListPojo.setPreNode(-1);
            reviewListPojo.setStatusCode(ParamValueVersionEnum.UNDER.getCode());
            reviewListPojo.setNodeName(firstNode.getNodeName());
            bd.getBusinessDatabase().update("version_status", ParamValueVersionEnum.UNDER.getCode())
                    .update("last_update_date",new Date())
                    .eq("approval_id",reviewListPojo.getId())
                    .doUpdate(EngineParamDetailPojo.class);

            bd.getBusinessDatabase().update("status_code",ParamValueVersionEnum.UNDER.getCode())
                    .update("status_description",ParamValueVersionEnum.UNDER.getDesc())
                    .update("last_update_date",new Date())
                    .eq("id",reviewListPojo.getId())
                    .doUpdate(EngineReviewListPojo.class);
        }

        // 从第一个节点重新发起
        myself.addNodeTodo(reviewListPojo,firstNode,userId,1);

        //将审批信息记录
        ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id",reviewListPojo.getId()).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);
        // Writes the new record one level above the latest, for example level 2 becomes 3, so node
        // counts start fresh. Its operator "MSG" tells directSendingApproval not to add another
        // level.
        bd.getBusinessDatabase().doInsert(new ParamApprovalRecordPojo(reviewListPojo.getId(),"重新发起",xdapDeptUsersService.selectUserByID(userId).getUsername(),"重新发起",Timestamp.valueOf(LocalDateTime.now()),"MSG",firstNode.getNodeOrder(),Timestamp.valueOf(LocalDateTime.now()),lastedRecord.getApprovalLevel() + 1));
    }

    /**
     * Returns the current node's name followed by later nodes in ascending order. The result is
     * empty when node_name matches no config, for example after cancelProcess has cleared it.
     */
    @Override
    public List<String> getEditableNodes(String flowId) {
        // 修改流程时可编辑节点，包括当前（退回）和之后的节点
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id", flowId).ne("status_code", ParamValueVersionEnum.PASSED.getCode()).doQueryFirst(EngineReviewListPojo.class);
        if (flow == null) throw new CommonException("流程不存在");
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id", flowId).eq("node_name", flow.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);
        if (currentNode == null) return Collections.emptyList();
        return bd.getBusinessDatabase().eq("approval_id", flowId).gteq("node_order", currentNode.getNodeOrder()).orderBy("node_order", "asc")
                .doQuery(ApprovalConfigPojo.class).stream().map(ApprovalConfigPojo::getNodeName).collect(Collectors.toList());
    }

    @Override
    public void updateNode(UpdateNodeForm form) {
        EngineReviewListPojo reviewListPojo = bd.getBusinessDatabase().eq("id",form.getFlowId()).ne("status_code",ParamValueVersionEnum.PASSED.getCode()).doQueryFirst(EngineReviewListPojo.class);
        if (reviewListPojo == null) {
            throw new CommonException("流程不存在");
        }
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase().eq("approval_id",form.getFlowId()).doQuery(ApprovalConfigPojo.class);

        // Both maps are keyed by node name; with duplicate names the first entry is kept.
        Map<String, ApprovalConfigPojo> currentNodeMap = nodes.stream()
                .collect(Collectors.toMap(ApprovalConfigPojo::getNodeName, node -> node, (oldValue, newValue) -> oldValue));
        Map<String, ApprovalNodeDTO> newNodeMap = form.getNodeList().stream()
                .collect(Collectors.toMap(ApprovalNodeDTO::getNodeName, node -> node, (oldValue, newValue) -> oldValue));

        bd.getBusinessDatabase().eq("document_no",form.getFlowId()).eq("is_delete",0).update("is_delete", 1).doUpdate(TodoTaskPojo.class);
        boolean addNode = false;
        int orderOffset = 0;
        int shiftFrom = 0;

        List<ApprovalNodeDTO> sorted = form.getNodeList().stream().sorted(Comparator.comparing(ApprovalNodeDTO::getNodeOrder)).collect(Collectors.toList());

        ApprovalConfigPojo signNode = currentNodeMap.get("会签");
        ApprovalNodeDTO newSignNode = newNodeMap.get("会签");
        // Adding "会签" at order 2 to A(1), B(2), C(3) gives offset +1 from order 2, so B becomes 3,
        // C becomes 4 and the new node takes 2. Removing it from A(1), 会签(2), B(3) gives offset -1
        // from order 2, so B becomes 2. With no change, offset and shiftFrom stay 0 and orders are
        // kept.
        if (newSignNode != null) {
            if (!newSignNode.getAssignees().isEmpty() && signNode == null) {
                int insertOrder = newSignNode.getNodeOrder();
                ApprovalConfigPojo addNewNode = new ApprovalConfigPojo();
                addNewNode.setApprovalId(form.getFlowId());
                addNewNode.setNodeName(newSignNode.getNodeName());
                addNewNode.setNodeOrder(insertOrder);
                addNewNode.setAssignees(String.join(",", newSignNode.getAssignees()));
                bd.getBusinessDatabase().doInsert(addNewNode);
                orderOffset =1;
                shiftFrom = insertOrder;
                addNode = true;
            }else if (newSignNode.getAssignees().isEmpty() && signNode != null) {
                bd.getBusinessDatabase().eq("id",signNode.getId()).doDelete(ApprovalConfigPojo.class);
                orderOffset = -1;
                shiftFrom = signNode.getNodeOrder();
                addNode = true;
            }
        }

        // Only stored nodes named in the form are updated, so a newly inserted "会签" is skipped
        // here. Assignees are overwritten from the form, and node_order is rewritten only when a
        // node was added or removed.
        for (ApprovalNodeDTO newNode : sorted) {
            ApprovalConfigPojo node = currentNodeMap.get(newNode.getNodeName());
            if (node == null) {
                continue;
            }
            int finalOrder = node.getNodeOrder() >= shiftFrom ? node.getNodeOrder() + orderOffset : node.getNodeOrder();
            if(addNode){
                bd.getBusinessDatabase().eq("id",node.getId())
                        .update("node_order",finalOrder)
                        .update("assignees",String.join(",",newNode.getAssignees()))
                        .doUpdate(ApprovalConfigPojo.class);
            }else {
                bd.getBusinessDatabase().eq("id",node.getId())
                        .update("assignees",String.join(",",newNode.getAssignees()))
                        .doUpdate(ApprovalConfigPojo.class);
            }
        }
        // 更新流程标题
        if (!Objects.equals(reviewListPojo.getProcessTopic(), form.getTitle())){
            bd.getBusinessDatabase().eq("id",reviewListPojo.getId())
                    .update("process_topic",form.getTitle())
                    .doUpdate(EngineReviewListPojo.class);
        }
        
    }

    /**
     * True when cancelProcess or handleReturnToNode has recorded a node to send back to (pre_node
     * not -1). Returns false for an unknown flow.
     */
    @Override
    public boolean getIsDirect(String flowId) {
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(EngineReviewListPojo.class);
        if(flow == null){
            return false;
        }

        return flow.getPreNode() != -1;
    }

    /**
     * 获取审批人
     * @param flowId
     */

    @Override
    public ApprovalNodesDTO getApprovalUsers(String flowId) {
        // An unknown flow id yields empty title, explanation and node list instead of an error.
        ApprovalNodesDTO nodes = new ApprovalNodesDTO();
        nodes.setProcessTitle("");
        nodes.setExplanation("");
        List<ApprovalUserNodeDTO> list = new ArrayList<>();
        EngineReviewListPojo engineReviewList = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(EngineReviewListPojo.class);
        if (engineReviewList == null) {
            nodes.setNodeList(list);
            return nodes;
        }
        List<ApprovalConfigPojo> approvalConfigs = bd.getBusinessDatabase().eq("approval_id", engineReviewList.getId()).doQuery(ApprovalConfigPojo.class);
        approvalConfigs.forEach(node -> {
            ApprovalUserNodeDTO dto = new ApprovalUserNodeDTO();
            List<String> userIds = Arrays.asList(node.getAssignees().split(","));
            dto.setNodeName(node.getNodeName());
            dto.setNodeOrder(node.getNodeOrder());
            // One system-database query per node resolves that node's comma-separated assignee ids
            // to user records. Nodes keep the order the query returned them in.
            dto.setAssignees(bd.getSystemDatabase().in("id", userIds).doQuery(XdapUsers.class));
            list.add(dto);
        });
        nodes.setProcessTitle(engineReviewList.getProcessTopic());
        nodes.setExplanation(engineReviewList.getReviewComment());
        nodes.setNodeList(list);
        return nodes;
    }

    @Override
    public void directSendingApproval(String flowId, String userId) {
        List<EngineParamDetailPojo> engineParamDetails = bd.getBusinessDatabase().eq("approval_id", flowId).doQuery(EngineParamDetailPojo.class);
        if (engineParamDetails.isEmpty()) {
            throw new CommonException("流程无关联参数");
        }
        // The flow qualifies only while pre_node is not -1. addNodeTodo, called below, resets it,
        // so a direct send can be used only once per return or cancellation.
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id",flowId).ne("pre_node",-1).doQueryFirst(EngineReviewListPojo.class);
        if (flow == null) {
            throw new CommonException("流程没有直送节点");
        }
        // 驳回或撤回后节点名已置空，流程没有当前节点
        ApprovalConfigPojo currentNode = StringUtils.isEmpty(flow.getNodeName()) ? null : bd.getBusinessDatabase().eq("approval_id",flow.getId()).eq("node_name",flow.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);

        // 标记当前节点待办为已完成
        if (currentNode != null) {
            bd.getBusinessDatabase()
                    .eq("document_no", flow.getId())
                    .eq("current_node", currentNode.getNodeName())
                    .update("is_delete", 1)
                    .update("last_update_date",Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);
        }

        ApprovalConfigPojo preNode = bd.getBusinessDatabase().eq("approval_id",flow.getId()).eq("node_order",flow.getPreNode()).doQueryFirst(ApprovalConfigPojo.class);
        ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id",flow.getId()).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);
        // When the latest record is already an "MSG" record that opened a level (a return,
        // withdrawal or restart), that level is reused; otherwise, for example after a "REJECT"
        // record at level 2, the send opens level 3.
        Integer level = Objects.equals(lastedRecord.getOperator(), "MSG") ? lastedRecord.getApprovalLevel() : lastedRecord.getApprovalLevel() + 1;
        myself.addNodeTodo(flow,preNode,userId,1);
        bd.getBusinessDatabase().update("version_status", ParamValueVersionEnum.UNDER.getCode())
                .update("last_update_date",new Date())
                .eq("approval_id",flow.getId())
                .doUpdate(EngineParamDetailPojo.class);
        bd.getBusinessDatabase().update("status_code", ParamValueVersionEnum.UNDER.getCode())
                .update("status_description",ParamValueVersionEnum.UNDER.getDesc())
                .update("node_name",preNode.getNodeName())
                .update("approver_persons",preNode.getAssignees())
                .update("last_update_date",new Date())
                .eq("id",flow.getId())
                .doUpdate(EngineReviewListPojo.class);

        //查询拒绝 删除拒绝待办
        bd.getBusinessDatabase().eq("document_no",flow.getId()).eq("data_type","数据拒绝").update("is_delete",1).doUpdate(TodoTaskPojo.class);
        // 保存审批记录
        bd.getBusinessDatabase().doInsert(new ParamApprovalRecordPojo(flow.getId(),"直送至"+preNode.getNodeName(),xdapDeptUsersService.selectUserByID(userId).getUsername(),"MSG",Timestamp.valueOf(LocalDateTime.now()),"直送",currentNode == null ? preNode.getNodeOrder() : currentNode.getNodeOrder(),Timestamp.valueOf(LocalDateTime.now()),level));
    }

    /**
     * Returns the names of nodes before the current one in ascending order; with the current node
     * at order 3, this gives the nodes at orders 1 and 2.
     */
    @Override
    public List<String> getReturnNodes(String flowId) {
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id",flowId).doQueryFirst(EngineReviewListPojo.class);
        ApprovalConfigPojo approvalConfigPojo = bd.getBusinessDatabase().eq("approval_id",flow.getId()).eq("node_name",flow.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);
        return bd.getBusinessDatabase().eq("approval_id",flowId)
                .lt("node_order",approvalConfigPojo.getNodeOrder())
                .doQuery(ApprovalConfigPojo.class)
                .stream().sorted(Comparator.comparingInt(ApprovalConfigPojo::getNodeOrder))
                .map(ApprovalConfigPojo::getNodeName)
                .collect(Collectors.toList());
    }

    @Override
    public void handleReturnToNode(HandleReturnNodeForm form) {
        // 1. 验证流程有效性
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id",form.getFlowId())
                .doQueryFirst(EngineReviewListPojo.class);
        if (flow == null){
            throw new CommonException("流程不存在");
        }

        ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id",flow.getId())
                .eq("node_name",flow.getNodeName())
                .doQueryFirst(ApprovalConfigPojo.class);

        // Only an assignee of the current node may return it, checked against the node config
        // rather than approver_persons.
        if (!Arrays.asList(currentNode.getAssignees().split(",")).contains(form.getProcessUserId())){
            throw new CommonException("无权限操作");
        }

        // Same key as handleApproval, so a return and an approval on one node cannot run at the
        // same time.
        String lockKey = FLOW_LOCK_PREFIX + flow.getId()+":"+currentNode.getNodeName();
        String lockValue = UUID.randomUUID().toString();
        boolean lockAcquired = redisLockUtil.tryLock(
                lockKey,
                lockValue,
                FLOW_LOCK_EXPIRE_SECONDS,
                TimeUnit.SECONDS
        );

        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        try {

            // 3. 标记当前节点待办为已完成
            bd.getBusinessDatabase()
                    .eq("document_no", flow.getId())
                    .eq("current_node", currentNode.getNodeName())
                    .update("is_delete", 1)
                    .update("last_update_date",Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);

            // 4. 生成新待办实例
            ApprovalConfigPojo toNode = bd.getBusinessDatabase().eq("approval_id", form.getFlowId()).eq("node_name", form.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);
            if (toNode == null) {
                throw new CommonException("找不到目标节点");
            }
            myself.addNodeTodo(flow, toNode, form.getCreateUserId(), 0);
            // 记下退回前的节点，供直送回该节点
            bd.getBusinessDatabase().eq("id", flow.getId())
                    .update("pre_node", currentNode.getNodeOrder()).doUpdate(EngineReviewListPojo.class);

            // 5. 保存审批记录
            ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id", flow.getId()).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);
            // The "RETURN" record at the current level lets getFlowNodeView show the node's
            // outcome for this pass.
            bd.getBusinessDatabase().doInsert(new ParamApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), form.getProcessUserId(), "RETURN", Timestamp.valueOf(LocalDateTime.now()), "退回", currentNode.getNodeOrder(), Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel()));

            // The "退回至" record opens the next level and is timestamped one second later. Ordering
            // by operate_time therefore treats it as the latest record, which
            // directSendingApproval and the next approval read.
            ParamApprovalRecordPojo approvalRecord = new ParamApprovalRecordPojo(flow.getId(), "退回至" + toNode.getNodeName(), xdapDeptUsersService.selectUserByID(form.getProcessUserId()).getUsername(), "MSG", Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), "退回", currentNode.getNodeOrder(), Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), lastedRecord.getApprovalLevel() + 1);
            bd.getBusinessDatabase().doInsert(approvalRecord);
        }finally {
            redisLockUtil.unlock(lockKey,lockValue);
        }
    }

    /**
     * Withdraws a running flow at the applicant's request. Only the creator may do this, and only
     * while the status is UNDER.
     */
    @Override
    public void handleReturn(HandleApprovalRequest request) {

        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id", request.getFlowId()).doQueryFirst(EngineReviewListPojo.class);

        if (!Objects.equals(flow.getCreatedBy(), request.getUserId())) {
            throw new CommonException("不是申请人无法撤回");
        }
        if (!Objects.equals(flow.getStatusCode(), ParamValueVersionEnum.UNDER.getCode())) {
            throw new CommonException("不在流程无法撤回");
        }
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase().eq("approval_id", request.getFlowId()).eq("node_name", flow.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);

        String lockKey = FLOW_LOCK_PREFIX + flow.getId()+":"+currentNode.getNodeName();
        String lockValue = UUID.randomUUID().toString();
        boolean lockAcquired = redisLockUtil.tryLock(
                lockKey,
                lockValue,
                FLOW_LOCK_EXPIRE_SECONDS,
                TimeUnit.SECONDS
        );

        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        try {
            // The result check runs inside the lock; throwing here still reaches the finally block
            // that releases the lock.
            if (!"RETURN".equals(request.getResult())) {
                throw new CommonException("无法撤回");
            }

            ParamApprovalRecordPojo lastedRecord = bd.getBusinessDatabase().eq("approval_id", flow.getId()).orderBy("operate_time", "desc").doQueryFirst(ParamApprovalRecordPojo.class);
            ParamApprovalRecordPojo approvalRecord = new ParamApprovalRecordPojo(flow.getId(), "已撤回", xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername(), "MSG", Timestamp.valueOf(LocalDateTime.now()), "撤回", currentNode.getNodeOrder(), Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel() + 1);
            bd.getBusinessDatabase().doInsert(approvalRecord);
            myself.cancelProcess(flow, currentNode, ParamValueVersionEnum.WITHDRAWN, request.getUserId());
        }finally {
            redisLockUtil.unlock(lockKey,lockValue);
        }
    }


    /**
     * Assembles the detail view of one flow: model, sorted change list, header fields and a
     * timeline of node views built from the approval records.
     */
    @Override
    public ActivitiDataAndRecordDTO showActivitiData(ShowActivitiDTO showActivitiDTO) {

        // A null id is queried as "" and then rejected together with an unknown id.
        EngineReviewListPojo engineFlow = bd.getBusinessDatabase().eq("id", showActivitiDTO.getApprovalId() == null ? "" : showActivitiDTO.getApprovalId()).doQueryFirst(EngineReviewListPojo.class);
        if (engineFlow == null || showActivitiDTO.getApprovalId() == null) {
            throw new CommonException("无效的审批记录");
        }
        String approvalId = engineFlow.getId();

        ActivitiDataAndRecordDTO activitiDataAndRecordDTO = new ActivitiDataAndRecordDTO();

        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", engineFlow.getModelId()).doQueryFirst(DataEntryEngineModelPojo.class);
        activitiDataAndRecordDTO.setModel(model);
        List<ActivitiDataDTO> activitiDataDTOS = new ArrayList<>();
        List<EngineParamDetailPojo> detailPojos = bd.getBusinessDatabase().eq("approval_id",approvalId).doQuery(EngineParamDetailPojo.class);


        Set<String> ids = detailPojos.stream().map(EngineParamDetailPojo::getId).collect(Collectors.toSet());
        if (ObjectUtils.isEmpty(ids)){
            throw  new CommonException("该审批流没有绑定的参数，请维护好参数后重新发起审批");
        }
        // Change rows come from the named view query selectLastedComment, given the set of
        // parameter ids bound to this approval.
        List<DataChangeCommentPojo> dataChangeCommentPojos = bd.getBusinessDatabase().viewQueryMode(true).view("selectLastedComment").setVar("paramIds", ids).doQuery(DataChangeCommentPojo.class);

        for (DataChangeCommentPojo dataChangeCommentPojo : dataChangeCommentPojos) {
            // 创建 DTO 对象 发起记录
            ActivitiDataDTO activitiDataDTO = new ActivitiDataDTO();
            DataEntryEngineModelPojo modelPojo = dataEntryEngineModelService.selectBymodelId(dataChangeCommentPojo.getEngineModelId());
            BeanUtils.copyProperties(dataChangeCommentPojo, activitiDataDTO);
            activitiDataDTO.setEngineModelName(modelPojo.getModelName());
            activitiDataDTO.setChangeComment(dataChangeCommentPojo.getChangeComment());
            activitiDataDTOS.add(activitiDataDTO);
        }
        activitiDataAndRecordDTO.setActivitiDataDTOS(sortValueChange(activitiDataDTOS));

        List<FlowNode> flowNodes = new ArrayList<>();
        EngineReviewListPojo flow = bd.getBusinessDatabase().eq("id",approvalId).doQueryFirst(EngineReviewListPojo.class);
        if (flow == null) {
            activitiDataAndRecordDTO.setFlowNodes(flowNodes);
            return activitiDataAndRecordDTO;
        }
        ApprovalConfigPojo currentNode = StringUtils.isEmpty(flow.getNodeName()) ? null : bd.getBusinessDatabase().eq("approval_id",approvalId).eq("node_name",flow.getNodeName()).doQueryFirst(ApprovalConfigPojo.class);

        List<ParamApprovalRecordPojo> allRecord = bd.getBusinessDatabase().eq("approval_id",approvalId).orderBy("operate_time","desc").doQuery(ParamApprovalRecordPojo.class);
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase().eq("approval_id",approvalId).doQuery(ApprovalConfigPojo.class);
        Map<String, ApprovalConfigPojo> nodesMap = nodes.stream()
                .filter(config -> config.getNodeName() != null) // 过滤掉 null key
                .collect(Collectors.toMap(
                        ApprovalConfigPojo::getNodeName,
                        config -> config,
                        (existing, replacement) -> existing
                ));

        // Groups records by approval level. Each group keeps the newest-first order of allRecord,
        // since sorting by level inside one group changes nothing.
        Map<Integer, List<ParamApprovalRecordPojo>> levelMap = allRecord.stream()
                .collect(Collectors.groupingBy(
                        ParamApprovalRecordPojo::getApprovalLevel,
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.stream()
                                        .sorted(Comparator.comparing(ParamApprovalRecordPojo::getApprovalLevel))
                                        .collect(Collectors.toList())
                        )
                ));

        int maxLevel = levelMap.keySet().stream()
                .max(Integer::compare)
                .orElse(1);

        for (Map.Entry<Integer, List<ParamApprovalRecordPojo>> entry : levelMap.entrySet()) {
            int level = entry.getKey();
            Set<Integer> nodeList = new HashSet<>();
            List<ParamApprovalRecordPojo> records = entry.getValue();
            // Keeps one record per node name within the level, the newest, because the group is
            // newest-first and the merge keeps the first. HashMap value order is arbitrary; the
            // final sort restores the order.
            List<ParamApprovalRecordPojo> uniqueRecords = new ArrayList<>(records.stream()
                    .collect(Collectors.toMap(
                            ParamApprovalRecordPojo::getNodeName,
                            Function.identity(),
                            (first, second) -> first
                    ))
                    .values());

            // Records whose name matches a node config get a full node view for that level.
            // Others, such as "发起审批", "退回至…", "已撤回" or "重新发起", become plain entries showing who
            // acted, the operator and the time.
            uniqueRecords.forEach(approvalRecord -> {
                ApprovalConfigPojo approvalConfigPojo = nodesMap.get(approvalRecord.getNodeName());
                if (approvalConfigPojo != null) {
                    flowNodes.add(getFlowNodeView(approvalConfigPojo, approvalId, level));
                    nodeList.add(approvalConfigPojo.getNodeOrder());
                } else {
                    FlowNode flowNode = new FlowNode();
                    flowNode.setNode(approvalRecord.getNodeName());
                    flowNode.setTodoUserName(approvalRecord.getAssignee());
                    flowNode.setResult(approvalRecord.getOperator());
                    flowNode.setApprovalTime(new Timestamp(approvalRecord.getOperateTime().getTime()));
                    flowNodes.add(flowNode);
                }
            });

            // For the newest level of a running flow, nodes at or after the current node that have
            // no entry yet are added as pending views, so upcoming steps also appear.
            if (level == maxLevel && Objects.equals(flow.getStatusCode(), ParamValueVersionEnum.UNDER.getCode())) {

                nodes.forEach(node -> {
                    if (!nodeList.contains(node.getNodeOrder()) && node.getNodeOrder() >= currentNode.getNodeOrder()) {
                        flowNodes.add(getFlowNodeView(node, approvalId,maxLevel));
                    }
                });
            }
        }

        activitiDataAndRecordDTO.setCurrentNode(flow.getNodeName()==null ? "无" : flow.getNodeName());
        // applicant may hold several comma-separated ids; their names are joined with spaces.
        activitiDataAndRecordDTO.setCreateBy(getUserNames(Arrays.asList(flow.getApplicant().split(","))));
        activitiDataAndRecordDTO.setCreateTime(flow.getCreationDate());
        activitiDataAndRecordDTO.setProcessor(!Objects.equals(flow.getStatusCode(), ParamValueVersionEnum.PASSED.getCode()) && currentNode != null ? getUserNames(Arrays.asList( currentNode.getAssignees().split(","))) : "无");
        activitiDataAndRecordDTO.setModelName(flow.getModelName());
        activitiDataAndRecordDTO.setApprovalStatus(flow.getStatusDescription());
        activitiDataAndRecordDTO.setProcessTitle(flow.getProcessTopic());


        // Sorts by approval time ascending with pending nodes (null time) last, then by node
        // order.
        List<FlowNode> sortedNode = flowNodes.stream().sorted(Comparator.comparing(FlowNode::getApprovalTime,
                        Comparator.nullsLast(Comparator.naturalOrder())) // 时间升序，null 值放最后
                .thenComparing(FlowNode::getNodeOrder))
                .collect(Collectors.toList());
        activitiDataAndRecordDTO.setFlowNodes(sortedNode);
        return activitiDataAndRecordDTO;

    }


    /**
     * Builds the timeline view of one node at one level. A "会签" node combines all its records at
     * that level, while other nodes show their first record or "待审批".
     */
    private FlowNode getFlowNodeView(ApprovalConfigPojo node, String flowId, int level) {
        FlowNode nodeView = new FlowNode();
        if (Objects.equals(node.getNodeName(), "会签")) {
            List<ParamApprovalRecordPojo> records = bd.getBusinessDatabase().eq("approval_id", flowId).eq("node_name", node.getNodeName()).eq("approval_level", level).doQuery(ParamApprovalRecordPojo.class);
            List<String> results = records.stream().map(ParamApprovalRecordPojo::getOperator).collect(Collectors.toList());

            List<ParamApprovalRecordPojo> reversedTime = records.stream()
                    .sorted(Comparator.comparing(ParamApprovalRecordPojo::getOperateTime).reversed())
                    .collect(Collectors.toList());


            // The node is still pending while fewer records exist than assignees and none is
            // REJECT or RETURN. For example, with 3 assignees and 2 PASS records it shows "待审批",
            // listing those who acted (by createdBy) and all assignees.
            if (records.size() != Arrays.asList(node.getAssignees().split(",")).size() && !results.contains("REJECT") && !results.contains("RETURN")) {
                nodeView.setNodeOrder(node.getNodeOrder());
                nodeView.setNode(node.getNodeName());
                nodeView.setResult("待审批");
                List<String> includedIds = records.stream().map(ParamApprovalRecordPojo::getCreatedBy).collect(Collectors.toList());
                nodeView.setTodoUserName(getUserNames(includedIds));
                nodeView.setUndoUserName(getUserNames(Arrays.asList(node.getAssignees().split(","))));
            } else {
                nodeView.setNodeOrder(node.getNodeOrder());
                // Outcome priority is REJECT over RETURN over PASS. The time shown is the newest
                // record's, and opinions list "name:comment" per record.
                String result = results.contains("RETURN") ? "RETURN" : "PASS";
                if (results.contains("REJECT")) {
                    result = "REJECT";
                }
                nodeView.setResult(result);
                nodeView.setNode(node.getNodeName());
                nodeView.setUndoUserName(getUserNames(Arrays.asList(node.getAssignees().split(","))));
                nodeView.setTodoUserName(getUserNames(Arrays.asList(node.getAssignees().split(","))));
                nodeView.setApprovalTime(new Timestamp(reversedTime.get(0).getOperateTime().getTime()));
                nodeView.setOpinions(records.stream().map(approvalRecord -> getUserNames(Collections.singletonList(approvalRecord.getAssignee())) +":" +approvalRecord.getApprovalComment() ).collect(Collectors.toList()));
            }
        }else {
            // Uses the first record found at this node and level. Without one, the node shows
            // "待审批" with an empty acting-user name.
            ParamApprovalRecordPojo approvalRecord = bd.getBusinessDatabase().eq("approval_id", flowId).eq("node_name", node.getNodeName()).eq("approval_level", level).doQueryFirst(ParamApprovalRecordPojo.class);
            nodeView.setNodeOrder(node.getNodeOrder());
            nodeView.setNode(node.getNodeName());

            if (approvalRecord != null) {
                nodeView.setResult(approvalRecord.getOperator());
                nodeView.setOpinions(Collections.singletonList(getUserNames(Collections.singletonList(approvalRecord.getAssignee())) + ":" +approvalRecord.getApprovalComment()));
                nodeView.setApprovalTime(new Timestamp(approvalRecord.getOperateTime().getTime()));
                nodeView.setTodoUserName(getUserNames(Collections.singletonList(approvalRecord.getAssignee())));
            }else {
                nodeView.setResult("待审批");
                nodeView.setTodoUserName("");
            }
            nodeView.setUndoUserName(getUserNames(Arrays.asList(node.getAssignees().split(","))));
        }
        return nodeView;
    }

    /**
     * Resolves each id with a separate query and falls back to the raw id when no user is found.
     * Results are joined with single spaces, so [known id, "x"] gives "<username> x" and an empty
     * list gives "".
     */
    private String getUserNames(List<String> userIds) {
        StringJoiner joiner = new StringJoiner(" ");
        for (String userId : userIds) {
            XdapUsers user = bd.getSystemDatabase().eq("id", userId).doQueryFirst(XdapUsers.class);
            if (user != null) {
                joiner.add(user.getUsername());
            }else {
                joiner.add(userId);
            }
        }
        return joiner.toString();
    }


    /**
     * Orders by subsystemName, then parameterName, using the Chinese-locale Collator, which
     * compares by that locale's collation rules rather than by raw character codes.
     */
    private List<ActivitiDataDTO> sortValueChange(List<ActivitiDataDTO> changeList) {
        return changeList.stream()
                .sorted(Comparator.comparing(ActivitiDataDTO::getSubsystemName, Collator.getInstance(Locale.CHINA))  // 按subsystemName排序
                        .thenComparing(ActivitiDataDTO::getParameterName, Collator.getInstance(Locale.CHINA)))  // 再按parameterName排序
                .collect(Collectors.toList());
    }

}
