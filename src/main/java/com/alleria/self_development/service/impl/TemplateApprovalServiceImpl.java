package com.alleria.self_development.service.impl;

import com.alibaba.fastjson2.JSON;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.ApprovalAndParameterForm;
import com.alleria.self_development.controller.form.ApprovalFlowForm;
import com.alleria.self_development.controller.form.ApprovalListForm;
import com.alleria.self_development.controller.form.ApprovalUserNodeDTO;
import com.alleria.self_development.controller.form.HandleApprovalRequest;
import com.alleria.self_development.controller.form.HandleReturnNodeForm;
import com.alleria.self_development.controller.form.StartApprovalRequest;
import com.alleria.self_development.controller.form.UpdateNodeForm;
import com.alleria.self_development.domain.dto.ApprovalNodeDTO;
import com.alleria.self_development.domain.dto.ApprovalNodesDTO;
import com.alleria.self_development.domain.pojo.ApprovalConfigPojo;
import com.alleria.self_development.domain.pojo.ApprovalFlowPojo;
import com.alleria.self_development.domain.pojo.ApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.ApprovalXdapUsersPojo;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TemplateAndParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.domain.view.ApprovalFlowNodeView;
import com.alleria.self_development.domain.view.FlowNode;
import com.alleria.self_development.domain.view.TemplateChangeView;
import com.alleria.self_development.domain.view.TodoAndTemplateView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.TemplateApprovalService;
import com.alleria.self_development.service.XdapDeptUsersService;
import com.alleria.self_development.utils.RedisLockUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Template statuses used here are DRAFT, APPROVING, COMPLETE and HISTORY, and
 * flow statuses are APPROVING, REJECTED, RETURNED and COMPLETE. Task rows are not deleted by this
 * class; they are hidden by setting is_delete to 1, usually with last_update_date stamped.
 */
@Service
@Slf4j
public class TemplateApprovalServiceImpl implements TemplateApprovalService {
    /**
     * 数据库操作客户端
     */
    @Resource
    private BusinessDatabase bd;

    /**
     * Per-node lock used by handleApproval, handleReturn and handleReturnToNode. Each acquisition
     * uses a fresh UUID value, which is handed back to unlock in a finally block.
     */
    @Resource
    private RedisLockUtils redisLockUtil;

    /**
     * Resolves a user id to a user object whose username is copied onto tasks and message records.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * This service's own Spring bean. The internal steps (processApprovalLogic, cancelProcess,
     * processNextNode, addNodeTodo, updateTasks and so on) are called through it instead of
     * `this`, so they go through the Spring proxy the same way an outside caller would.
     */
    @Resource
    private TemplateApprovalService myself;

    // 流程锁的前缀
    private static final String FLOW_LOCK_PREFIX = "approval:lock:";
    // 锁的过期时间（秒）
    private static final int FLOW_LOCK_EXPIRE_SECONDS = 5;

    /**
     * 发起模板流程
     *
     * @param request 模板id，用户Id，审批意见
     * @return 流程表主键id
     */
    @Override
    @Transactional
    public String startApproval(StartApprovalRequest request) {
        // 模板状态检查
        TemplatePojo template = bd.getBusinessDatabase()
                .rowid("id", request.getTemplateRowId())
                .doQueryFirst(TemplatePojo.class);
        // The template is found by its rowid column (request.getTemplateRowId()), not by its
        // business id; the id is then used for every later link.
        if (template == null) throw new CommonException("模板不存在");
        // Only a DRAFT template can start a flow, so COMPLETE, HISTORY and APPROVING templates are
        // refused here.
        if (!Objects.equals("DRAFT", template.getStatus()))
            throw new CommonException("非草稿不允许发起审批");
        // 同名模板正在审核中不允许发起审批
        List<TemplatePojo> templates = bd.getBusinessDatabase()
                .eq("template_name", template.getTemplateName())
                .orderBy("version", "asc")
                .doQuery(TemplatePojo.class);
        // Versions of one template share template_name. If any of them is APPROVING, a new flow is
        // refused; the version ordering in the query does not affect this check.
        boolean approving = templates.stream().map(TemplatePojo::getStatus).collect(Collectors.toList()).contains("APPROVING");
        if (approving) throw new CommonException("同名模板已在审核中");
        // 参数校验
        List<TemplateAndParameterPojo> templateAndParameters = bd.getBusinessDatabase()
                .eq("template_id", template.getId())
                .doQuery(TemplateAndParameterPojo.class);
        // The template needs at least one parameter row linked by template_id before it can be
        // submitted.
        if (templateAndParameters.isEmpty()) throw new CommonException("空参数模板不允许发起审批");
        // 查询是否有历史流程，需删除历史流程对应的待办(模板驳回草稿 未删除)
        ApprovalFlowPojo historyFlow = bd.getBusinessDatabase()
                .eq("template_id", template.getId())
                .in("flow_status", "REJECTED", "RETURNED")
                .doQueryFirst(ApprovalFlowPojo.class);
        if (historyFlow != null) {
            bd.getBusinessDatabase()
                    .eq("document_no", historyFlow.getId())
                    .eq("data_type", "模板拒绝")
                    .update("is_delete", 1)
                    .doUpdate(TodoTaskPojo.class);
        }
        // 创建流程实例
        ApprovalFlowPojo flow = new ApprovalFlowPojo();
        // The new flow starts at node order 1 with pre_node -1. Here -1 means "no node to send
        // straight back to", which getIsDirect and directSendingApproval check.
        flow.setTemplateId(template.getId());
        flow.setCurrentNode(1);
        flow.setFlowStatus("APPROVING");
        flow.setProcessTitle(request.getProcessTitle());
        flow.setCreateBy(request.getUserId());
        flow.setCreatedTime(Timestamp.valueOf(LocalDateTime.now()));
        // handleApproval only accepts flows with flow_type 1.
        flow.setFlowType(1);
        flow.setExplanation(request.getExplanation());
        // return_num is copied from the template so that getTemplateChanges can use the flow's own
        // count later; cancelProcess raises both counters together.
        flow.setReturnNum(template.getReturnNum());
        flow.setPreNode(-1);
        bd.getBusinessDatabase().doInsert(flow);
        // 批量插入流程审批配置
        List<ApprovalConfigPojo> approvalConfigs = new ArrayList<>();
        ApprovalNodeDTO firstNode = new ApprovalNodeDTO();
        boolean hasEmptyNode = false;
        // step counts the empty nodes skipped so far, and every later node moves up by that many
        // positions.
        int step = 0;
        //当出现空节点的时候后续节点也要往前提位置
        for (ApprovalNodeDTO node : request.getNodeList()) {
            // Nodes without assignees are not stored at all. Example: orders 1, 2, 3 with node 2
            // empty store node 1 as 1 and node 3 as 2 (3 - step 1). This relies on the request
            // listing nodes in order.
            if (node.getAssignees().isEmpty()) {
                hasEmptyNode = true;
                step++;
                continue;
            }
            if (hasEmptyNode) {
                node.setNodeOrder(node.getNodeOrder() - step);
            }
            if (node.getNodeOrder() == 1) {
                firstNode.setNodeOrder(1);
                firstNode.setAssignees(node.getAssignees());
                firstNode.setNodeName(node.getNodeName());
            }
            ApprovalConfigPojo config = new ApprovalConfigPojo();
            config.setNodeName(node.getNodeName());
            config.setNodeOrder(node.getNodeOrder());
            // Assignees are stored as a JSON array string of user ids, and every reader parses
            // them back with JSON.parseArray.
            config.setAssignees(JSON.toJSONString(node.getAssignees()));
            config.setApprovalId(flow.getId());
            approvalConfigs.add(config);
        }
        bd.getBusinessDatabase().doBatchInsert(approvalConfigs);
        // 首节点生成待办
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String person : firstNode.getAssignees()) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(request.getUserId());
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername());
            todoTask.setCurrentNode(firstNode.getNodeName());
            todoTask.setDataType("模板审核");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(template.getId());
            todoTask.setModelName(template.getTemplateName());
            todoTask.setProcessTitle(request.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(template.getVersion());
            todoTask.setOwnerId(person);
            todoTask.setCurrentProcessor(JSON.toJSONString(firstNode.getAssignees()));
            list.add(todoTask);
        }
        bd.getBusinessDatabase().doBatchInsert(list);
        // 添加申请人已发起  在提交完成任务之后就填写
        InitiatedTaskPojo initiatedTask = new InitiatedTaskPojo();
        initiatedTask.setDocumentNo(flow.getId());
        initiatedTask.setCreatedById(flow.getCreateBy());
        initiatedTask.setCreatedBy(xdapDeptUsersService.selectUserByID(flow.getCreateBy()).getUsername());
        initiatedTask.setCurrentNode(firstNode.getNodeName());
        initiatedTask.setCurrentProcessor(JSON.toJSONString(firstNode.getAssignees()));
        initiatedTask.setDataType("模板审核");
        initiatedTask.setProcessTitle(request.getProcessTitle());
        initiatedTask.setCreationDate(flow.getCreatedTime());
        initiatedTask.setIsDelete(0);
        initiatedTask.setModelId(flow.getTemplateId());
        initiatedTask.setEnableReturn(1);
        bd.getBusinessDatabase().doInsert(initiatedTask);
        // 记录流程
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(), "发起审批", xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername(), "发起审批", "MSG", Timestamp.valueOf(LocalDateTime.now()), 1));
        // 修改模板状态
        template.setStatus("APPROVING");
        // A level-1 "MSG" record is inserted just before this, opening round 1. The template is
        // then flagged APPROVING by rowid, which blocks same-name submissions in the check above.
        bd.getBusinessDatabase()
                .rowid("id", template.getRowId())
                .update("status", template.getStatus())
                .doUpdate(TemplatePojo.class);
        // The generated flow id is the document_no used by every task row of this flow.
        return flow.getId();
    }

    /**
     * 重新发起
     *
     * @param flowId 流程id
     * @param userId 操作人
     */
    @Override
    @Transactional
    public void continueApproval(String flowId, String userId) {
        // Restarts a stopped flow (REJECTED or RETURNED) from its lowest-ordered node.
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", flowId)
                .doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) throw new CommonException("流程不存在");
        if ("APPROVING".equals(flow.getFlowStatus())) throw new CommonException("流程正在审批中");
        //将无用的待办改为已办
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .update("is_delete", 1)
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);
        //获取第一节点信息
        ApprovalConfigPojo firstNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .orderBy("node_order", "asc")
                .doQueryFirst(ApprovalConfigPojo.class);
        //未到发起状态才修改
        if (!Objects.equals(flow.getFlowStatus(), "APPROVING")) {
            // pre_node goes back to -1, so getIsDirect turns false and directSendingApproval no
            // longer finds this flow. current_node becomes the lowest node_order of the flow,
            // taken from the ascending config query.
            flow.setPreNode(-1);
            flow.setFlowStatus("APPROVING");
            flow.setCurrentNode(firstNode.getNodeOrder());
            bd.getBusinessDatabase()
                    .eq("id", flow.getId())
                    .update("flow_status", "APPROVING")
                    .update("current_node", firstNode.getNodeOrder())
                    .update("pre_node", -1)
                    .doUpdate(ApprovalFlowPojo.class);
            // The template is matched on its business id here, not its rowid, and set to APPROVING
            // alongside the flow.
            bd.getBusinessDatabase()
                    .eq("id", flow.getTemplateId())
                    .update("status", "APPROVING")
                    .doUpdate(TemplatePojo.class);
        }
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", flow.getTemplateId())
                .doQueryFirst(TemplatePojo.class);
        //生成待办
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String person : JSON.parseArray(firstNode.getAssignees()).toJavaList(String.class)) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(userId);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(userId).getUsername());
            todoTask.setCurrentNode(firstNode.getNodeName());
            todoTask.setDataType("模板审核");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(template.getId());
            todoTask.setModelName(template.getTemplateName());
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(template.getVersion());
            todoTask.setOwnerId(person);
            todoTask.setCurrentProcessor(firstNode.getAssignees());
            list.add(todoTask);
        }
        bd.getBusinessDatabase().doBatchInsert(list);
        // 记录流程操作
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                .eq("flow_id", flow.getId())
                .orderBy("approval_time", "desc")
                .doQueryFirst(ApprovalRecordPojo.class);
        // A restart opens a new round: the level is the latest record's level plus 1, for example
        // 2 -> 3. Records from earlier rounds therefore stop counting in checkNodeComplete and in
        // the duplicate checks of handleApproval. Afterwards updateTasks points the completed and
        // initiated tasks at the first node, with enable_return 0.
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(), "重新发起", xdapDeptUsersService.selectUserByID(userId).getUsername(), "重新发起", "MSG", Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel() + 1));
        //更新相关的任务
        myself.updateTasks(flow, firstNode.getNodeName(), 0, firstNode);
    }

    /**
     * 直送
     *
     * @param templateId 模板id
     * @param userId     操作人
     */
    @Override
    @Transactional
    public void directSendingApproval(String templateId, String userId) {
        // Sends a stopped or returned flow straight back to the node stored in pre_node, skipping
        // the nodes in between.
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", templateId)
                .doQueryFirst(TemplatePojo.class);
        if (template == null) throw new CommonException("模板不存在");
        // 获取当前流程实例
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("template_id", templateId)
                .ne("pre_node", -1)
                .ne("flow_status", "COMPLETE")
                .orderBy("created_time", "desc")
                .doQueryFirst(ApprovalFlowPojo.class);
        // The newest non-COMPLETE flow of the template whose pre_node is not -1 is used. pre_node
        // is set by cancelProcess (reject or withdraw) and by handleReturnToNode.
        if (flow == null) throw new CommonException("流程没有直送节点");
        // 获取当前节点配置
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        if (currentNode != null) {
            //将当前待办改为已办
            bd.getBusinessDatabase()
                    .eq("document_no", flow.getId())
                    .eq("current_node", currentNode.getNodeName())
                    .update("is_delete", 1)
                    .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);
        }
        // 获取直送节点
        ApprovalConfigPojo preNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", flow.getPreNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        // The level of the new record comes from the latest record. If that record is an
        // informational "MSG" entry, its level is reused; otherwise the level is the latest plus
        // 1. Example: after a return the last entry is the "退回至…" MSG at L+1, so the send is
        // recorded at L+1. After a rejection the last record is the REJECT at L, so the send gets
        // L+1.
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                .eq("flow_id", flow.getId())
                .orderBy("approval_time", "desc")
                .doQueryFirst(ApprovalRecordPojo.class);
        //同意状态等级不加一
        Integer level = Objects.equals(lastedRecord.getResult(), "MSG") ? lastedRecord.getApprovalLevel() : lastedRecord.getApprovalLevel() + 1;
        // 直送节点生成待办，待办带审批中状态
        flow.setFlowStatus("APPROVING");
        myself.addNodeTodo(flow, preNode, template, userId, 1);
        // 更新流程节点信息
        bd.getBusinessDatabase()
                .eq("id", flow.getId())
                .update("flow_status", "APPROVING")
                .update("current_node", flow.getPreNode())
                .update("pre_node", -1)
                .doUpdate(ApprovalFlowPojo.class);
        bd.getBusinessDatabase()
                .eq("id", template.getId())
                .update("status", "APPROVING")
                .doUpdate(TemplatePojo.class);
        // 删除模板拒绝的待办
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .eq("data_type", "模板拒绝")
                .update("is_delete", 1)
                .doUpdate(TodoTaskPojo.class);
        // 记录流程操作
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(), "直送至" + preNode.getNodeName(), xdapDeptUsersService.selectUserByID(userId).getUsername(), "直送", "MSG", Timestamp.valueOf(LocalDateTime.now()), level));
    }

    /**
     * 获取审批列表
     *
     * @param form 包含筛选条件
     * @return 审批列表结果
     */
    @Override
    public PageQueryResult<TodoAndTemplateView> getApprovalList(ApprovalListForm form) {
        // 获取用户列表 -- 多对多
        List<String> ids = bd.getSystemDatabase()
                .like("username", form.getUsername())
                .eq("exit_status", "ENABLE")
                .doQuery(XdapUsers.class)
                .stream()
                .map(XdapUsers::getId)
                .collect(Collectors.toList());
        // 调用视图进行分页查询
        PageQueryResult<TodoAndTemplateView> result = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("getAllApproval")
                .setVar("templateName", form.getTemplateName())
                .setVar("status", form.getStatus())
                .setVar("createdTime", form.getCreateDate() == null ? "" : form.getCreateDate())
                .setVar("ids", ids)
                .doPageQuery(form.getPageNumber(), form.getPageSize(), TodoAndTemplateView.class);
        // 设置当前审批人信息
        setCurrentApprovers(result);
        // The view "getAllApproval" is filtered by creator ids whose username matches the form
        // (enabled users only). A null createDate is passed as an empty string, and each page row
        // is then filled in by setCurrentApprovers.
        return result;
    }

    /**
     * 设置当前审批人信息
     */
    private void setCurrentApprovers(PageQueryResult<TodoAndTemplateView> result) {
        // Each row on the page costs one system-database lookup for its creator, plus one more for
        // its current approvers when there are any.
        result.getResult().forEach(item -> {
            XdapUsers user = bd.getSystemDatabase()
                    .eq("id", item.getCreateBy())
                    .doQueryFirst(XdapUsers.class);
            // A creator id with no matching user is shown as "未找到用户-" followed by the id instead
            // of failing.
            item.setUsername(user == null ? "未找到用户-" + item.getCreateBy() : user.getUsername());
            // 如果当前用户为空，审批人置为null
            if (item.getCurrentUsers() != null && !item.getCurrentUsers().isEmpty()) {
                // currentUsers holds a JSON array of user ids. It is turned into user rows and
                // then cleared, so the raw JSON is not returned to the caller.
                List<String> userIds = JSON.parseArray(item.getCurrentUsers()).toJavaList(String.class);
                List<ApprovalXdapUsersPojo> approvalXdapUsers = bd.getSystemDatabase()
                        .in("id", userIds)
                        .doQuery(ApprovalXdapUsersPojo.class);
                item.setCurrentApprovers(approvalXdapUsers);
                item.setCurrentUsers(null);
            } else {
                // Rows without current users (for example finished flows) return null approvers.
                item.setCurrentApprovers(null);
                item.setCurrentUsers(null);
            }
        });
    }

    /**
     * 处理审批
     * 该方法作为流程的入口方法，通过流id来从而实现审批的入口
     *
     * @param request 包含审批请求的详细信息
     * @throws CommonException 普通异常
     */
    @Override
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void handleApproval(HandleApprovalRequest request) {
        // 获取当前流程实例
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", request.getFlowId())
                .eq("flow_type", 1)
                .doQueryFirst(ApprovalFlowPojo.class);
        // Only APPROVING flows with flow_type 1 can be approved; anything else, or a missing flow,
        // is refused with one shared message.
        if (flow == null || !"APPROVING".equals(flow.getFlowStatus())) {
            throw new CommonException("流程不存在或已结束");
        }
        // 获取当前节点配置
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        // 权限校验
        if (!hasPermission(currentNode, request.getUserId())) {
            // The user must be listed in the current node's assignees, as checked by
            // hasPermission.
            throw new CommonException("无权限处理或已被处理");
        }
        // The latest record by approval_time gives the current round's level, which the duplicate
        // checks below and the new record both use.
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                .eq("flow_id", flow.getId())
                .orderBy("approval_time", "desc")
                .doQueryFirst(ApprovalRecordPojo.class);
        // 流程锁校验（会签节点同样加锁，最后两位会签人同时提交时后者能看到前者的记录）
        String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
        // The lock key is built from the flow id and node name. A random value identifies this
        // acquisition and is passed to unlock.
        String lockValue = UUID.randomUUID().toString();
        // The lock expires after FLOW_LOCK_EXPIRE_SECONDS (5 s). On failure the call ends at once
        // with a retry message instead of waiting.
        boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);

        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }

        // Everything after the lock runs inside try so that the lock is released even when a check
        // below throws.
        try {
            //会签节点单独处理：同一会签人不可重复审批
            if (!"会签".equals(currentNode.getNodeName())) {
                // 再次检查当前节点是否已被处理
                int processedCount = bd.getBusinessDatabase()
                        .eq("flow_id", flow.getId())
                        .eq("node", currentNode.getNodeName())
                        .eq("approval_level", lastedRecord.getApprovalLevel())
                        .doQuery(ApprovalRecordPojo.class).size();
                // On an ordinary node, any record for this node name in the current round means
                // someone else already decided. Example: at level 3 a PASS record for this node
                // stops a second assignee.
                if (processedCount > 0) {
                    throw new CommonException("此节点已被他人处理");
                }
            } else if (!bd.getBusinessDatabase().eq("flow_id", flow.getId()).eq("node", currentNode.getNodeName())
                    .eq("user_id", request.getUserId()).eq("approval_level", lastedRecord.getApprovalLevel())
                    .doQuery(ApprovalRecordPojo.class).isEmpty()) {
                // On a "会签" node every assignee must act, so only a repeat by the same user in the
                // same round is refused.
                throw new CommonException("您已处理此节点");
            }
            //处理审批逻辑
            myself.processApprovalLogic(flow, request, currentNode, lastedRecord);
        } finally {
            // The lock is released with the same value it was taken with.
            redisLockUtil.unlock(lockKey, lockValue);
        }

    }

    /**
     * 权限校验
     */
    private boolean hasPermission(ApprovalConfigPojo node, String userId) {
        // Parses the node's JSON assignee list and checks that it contains the user id exactly.
        return JSON.parseArray(node.getAssignees()).toJavaList(String.class).contains(userId);
    }

    /**
     * 处理审批逻辑
     */
    @Override
    public void processApprovalLogic(ApprovalFlowPojo flow, HandleApprovalRequest request, ApprovalConfigPojo currentNode, ApprovalRecordPojo lastedRecord) {
        // 记录审批记录
        bd.getBusinessDatabase().doInsert(new ApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), request.getUserId(), request.getOpinion(), request.getResult(), Timestamp.valueOf(LocalDateTime.now()), lastedRecord == null ? 1 : lastedRecord.getApprovalLevel()));
        // 设置待办 标记为无用，会签特判
        if (!Objects.equals(currentNode.getNodeName(), "会签")) {
            bd.getBusinessDatabase()
                    .eq("document_no", flow.getId())
                    .eq("current_node", currentNode.getNodeName())
                    .ne("owner_id", request.getUserId())
                    .update("is_delete", 1)
                    .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);
        }
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .eq("current_node", currentNode.getNodeName())
                .eq("owner_id", request.getUserId()) // 确保只更新当前用户的待办
                .update("is_delete", 1)
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);
        // 发送已办消息
        CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();
        // A completed-task row for the acting user is added, with the node's raw JSON assignee
        // list as currentProcessor and the flow creator as creator.
        completedTaskPojo.setDocumentNo(flow.getId());
        completedTaskPojo.setCreatedById(flow.getCreateBy());
        completedTaskPojo.setCreatedBy(xdapDeptUsersService.selectUserByID(flow.getCreateBy()).getUsername());
        completedTaskPojo.setCurrentNode(currentNode.getNodeName());
        completedTaskPojo.setCurrentProcessor(currentNode.getAssignees());
        completedTaskPojo.setDataType("模板审核");
        completedTaskPojo.setOwnerId(request.getUserId());
        completedTaskPojo.setProcessTitle(flow.getProcessTitle());
        completedTaskPojo.setCreationDate(flow.getCreatedTime());
        completedTaskPojo.setIsDelete(0);
        completedTaskPojo.setModelId(flow.getTemplateId());
        bd.getBusinessDatabase().doInsert(completedTaskPojo);
        // 处理不同审批结果
        if ("REJECT".equals(request.getResult())) {
            // A REJECT result stops the flow as REJECTED and sends feedback to the initiator.
            myself.cancelProcess(flow, currentNode,"REJECTED", request.getUserId());
        } else {
            // Any other result value goes to processNextNode, which advances only once
            // checkNodeComplete says the node is done.
            myself.processNextNode(flow, currentNode, request.getUserId());
        }
    }

    /**
     * 取消或重置流程
     */
    @Override
    public void cancelProcess(ApprovalFlowPojo flow, ApprovalConfigPojo node,String status, String userId) {
        //将当前待办改为已办
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .eq("current_node", node.getNodeName())
                .update("is_delete", 1)
                .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(TodoTaskPojo.class);
        flow.setFlowStatus(status);
        // return_num goes up by one, and pre_node records the node where the flow stopped, which
        // directSendingApproval and getIsDirect read later. Example: stopped at node 3 -> pre_node
        // 3, so a direct send resumes at node 3.
        bd.getBusinessDatabase()
                .rowid("id", flow.getRowId())
                .update("flow_status", flow.getFlowStatus())
                .update("return_num", flow.getReturnNum() + 1)
                .update("pre_node", node.getNodeOrder())
                .doUpdate(ApprovalFlowPojo.class);
        // The template is read by its business id and then updated by rowid.
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", flow.getTemplateId())
                .doQueryFirst(TemplatePojo.class);
        // The template returns to DRAFT so it can be edited and resubmitted. Its return_num also
        // rises by one, matching the flow's counter that getTemplateChanges reads.
        template.setStatus("DRAFT");
        bd.getBusinessDatabase()
                .rowid("id", template.getRowId())
                .update("status", template.getStatus())
                .update("return_num", template.getReturnNum() + 1)
                .doUpdate(TemplatePojo.class);
        if (Objects.equals(status, "REJECTED")) {
            // 生成反馈给操作人的待办
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(userId);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(userId).getUsername());
            todoTask.setCurrentNode("编制");
            todoTask.setDataType("模板拒绝");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(template.getId());
            todoTask.setModelName(template.getTemplateName());
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(template.getVersion());
            todoTask.setOwnerId(flow.getCreateBy());
            todoTask.setCurrentProcessor(JSON.toJSONString(Collections.singletonList(flow.getCreateBy())));
            bd.getBusinessDatabase().doInsert(todoTask);
        }
        //更新
        myself.updateTasks(flow, "编制", 0, node);
    }

    /**
     * 处理下一个节点
     */
    @Override
    public void processNextNode(ApprovalFlowPojo flow, ApprovalConfigPojo currentNode, String userId) {
        // 当前节点未处理完成时不流转
        if (!myself.checkNodeComplete(flow, currentNode)) return;
        TemplatePojo template = bd.getBusinessDatabase().eq("id", flow.getTemplateId()).doQueryFirst(TemplatePojo.class);
        // The next node is the one with node_order + 1, so orders must be consecutive. A missing
        // order + 1 is treated as the end of the flow.
        ApprovalConfigPojo nextNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", currentNode.getNodeOrder() + 1)
                .doQueryFirst(ApprovalConfigPojo.class);

        // When no next node exists, the flow is COMPLETE with a null current node.
        if (nextNode == null) {
            flow.setFlowStatus("COMPLETE");
            flow.setCurrentNode(null);
            template.setStatus("COMPLETE");
            // The previous version of the same name becomes HISTORY. Example: finishing version 3
            // marks the version-2 row of that name HISTORY.
            bd.getBusinessDatabase()
                    .eq("template_name", template.getTemplateName())
                    .eq("version", template.getVersion() - 1)
                    .update("status", "HISTORY")
                    .doUpdate(TemplatePojo.class);
            // The finished template becomes COMPLETE and gets its published_time. updateTasks then
            // shows "已完成" with an empty processor.
            bd.getBusinessDatabase()
                    .rowid("id", template.getRowId())
                    .update("status", template.getStatus())
                    .update("published_time", Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TemplatePojo.class);
            // 更新为已完成
            myself.updateTasks(flow,"已完成", 0, null);
        } else {
            // 生成下一个节点的待办
            flow.setCurrentNode(nextNode.getNodeOrder());
            myself.addNodeTodo(flow, nextNode, template, userId, 0);
        }

        // 更新流程状态
        bd.getBusinessDatabase()
                .rowid("id", flow.getRowId())
                .update("flow_status", flow.getFlowStatus())
                .update("current_node", flow.getCurrentNode())
                .update("pre_node", -1)
                .doUpdate(ApprovalFlowPojo.class);
    }

    /**
     * 判断节点是否完成
     */
    @Override
    public boolean checkNodeComplete(ApprovalFlowPojo flow, ApprovalConfigPojo node) {
        // Within the same transaction, the latest record is the one processApprovalLogic just
        // inserted, so its level is the current round.
        ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                .eq("flow_id", flow.getId())
                .orderBy("approval_time", "desc")
                .doQueryFirst(ApprovalRecordPojo.class);
        // Counts this node's records in that round only; earlier rounds are ignored.
        Integer processedCount = bd.getBusinessDatabase()
                .eq("flow_id", flow.getId())
                .eq("node", node.getNodeName())
                .eq("approval_level", lastedRecord.getApprovalLevel())
                .doQuery(ApprovalRecordPojo.class).size();
        //判断是否会签，或者同意拒绝的人数是否满足
        //会签需要全部审批人都处理才能通过
        if ("会签".equals(node.getNodeName())) {
            // "会签" is complete only when the count equals the assignee count exactly. Example: 3
            // assignees with 2 records -> false; the third decision makes 3 -> true.
            return processedCount.equals(JSON.parseArray(node.getAssignees()).size());
        }
        // Ordinary nodes are complete after one record.
        return processedCount >= 1;
    }

    /**
     * 为下一个节点添加待办
     */
    @Override
    public void addNodeTodo(ApprovalFlowPojo flow, ApprovalConfigPojo node, TemplatePojo template, String createBy,Integer enableReturn) {
        List<String> users = JSON.parseArray(node.getAssignees()).toJavaList(String.class);
        // 批量插入待办记录，同时更新已办任务
        List<TodoTaskPojo> list = new ArrayList<>();
        for (String person : users) {
            TodoTaskPojo todoTask = new TodoTaskPojo();
            todoTask.setCreatedById(createBy);
            todoTask.setCreatedBy(xdapDeptUsersService.selectUserByID(createBy).getUsername());
            todoTask.setCurrentNode(node.getNodeName());
            todoTask.setDataType("模板审核");
            todoTask.setDocumentNo(flow.getId());
            todoTask.setCreationDate(flow.getCreatedTime());
            todoTask.setIsDelete(0);
            todoTask.setModelId(template.getId());
            todoTask.setModelName(template.getTemplateName());
            todoTask.setProcessTitle(flow.getProcessTitle());
            todoTask.setStatusCode(flow.getFlowStatus());
            todoTask.setVersionNumber(template.getVersion());
            todoTask.setOwnerId(person);
            todoTask.setCurrentProcessor(node.getAssignees());
            list.add(todoTask);
        }
        //更新已办任务
        myself.updateTasks(flow,node.getNodeName(),enableReturn,node);
        // updateTasks has already pointed the completed and initiated tasks at this node. An empty
        // assignee list skips the batch insert.
        if (!list.isEmpty()) {
            bd.getBusinessDatabase().doBatchInsert(list);
        }
    }

    /**
     * 获取可回退节点名称列表
     *
     * @param flowId 流程id
     * @return 可回退节点名称列表
     */
    @Override
    public List<String> getReturnNodes(String flowId) {
        // Names of the nodes before the current one, in ascending order. Example: current node 3
        // gives the names of nodes 1 and 2, which are the valid targets for handleReturnToNode.
        ApprovalFlowPojo flow = bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(ApprovalFlowPojo.class);
        return bd.getBusinessDatabase()
                .eq("approval_id", flowId)
                .lt("node_order", flow.getCurrentNode())
                .doQuery(ApprovalConfigPojo.class)
                .stream()
                .sorted(Comparator.comparingInt(ApprovalConfigPojo::getNodeOrder))
                .map(ApprovalConfigPojo::getNodeName)
                .collect(Collectors.toList());
    }

    /**
     * 根据模板id获取流程内审批人
     *
     * @param templateId 模板id
     */
    @Override
    public ApprovalNodesDTO getApprovalUsers(String templateId) {
        // Defaults returned when there is nothing to show: empty title and explanation, no flow
        // id, empty node list.
        ApprovalNodesDTO nodes = new ApprovalNodesDTO();
        nodes.setProcessTitle("");
        nodes.setExplanation("");
        nodes.setFlowId(null);
        List<ApprovalUserNodeDTO> list = new ArrayList<>();
        // 获取当前流程实例
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("template_id", templateId)
                .ne("pre_node", -1)
                .ne("flow_status", "COMPLETE")
                .orderBy("created_time", "desc")
                .doQueryFirst(ApprovalFlowPojo.class);
        // The same query as directSendingApproval finds the newest non-COMPLETE flow with a
        // pre_node set. Without one, the defaults are returned.
        if (flow == null) {
            nodes.setNodeList(list);
            return nodes;
        }
        // The flow id is set so the caller can act on this flow.
        nodes.setFlowId(flow.getId());
        // 获取流程节点
        List<ApprovalConfigPojo> approvalConfigs = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .doQuery(ApprovalConfigPojo.class);
        // One system-database query per node turns the JSON ids into user rows; nodes keep the
        // order the config query returned.
        approvalConfigs.forEach(node -> {
            ApprovalUserNodeDTO dto = new ApprovalUserNodeDTO();
            List<String> userIds = JSON.parseArray(node.getAssignees()).toJavaList(String.class);
            dto.setNodeName(node.getNodeName());
            dto.setNodeOrder(node.getNodeOrder());
            // Ids with no matching user simply yield fewer rows.
            dto.setAssignees(bd.getSystemDatabase()
                    .in("id", userIds)
                    .doQuery(XdapUsers.class));
            list.add(dto);
        });
        // Title and explanation come from the flow.
        nodes.setProcessTitle(flow.getProcessTitle());
        nodes.setExplanation(flow.getExplanation());
        nodes.setNodeList(list);
        return nodes;
    }

    /**
     * 获取当前流程是否是直送节点
     *
     * @param flowId 流程id
     */
    @Override
    public boolean getIsDirect(String flowId) {
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", flowId)
                .doQueryFirst(ApprovalFlowPojo.class);
        // A missing flow counts as not direct.
        if (flow == null) return false;
        // pre_node other than -1 means a stop or return was recorded and a direct send is
        // possible.
        return flow.getPreNode() != -1;
    }

    /**
     * 修改流程标题
     *
     * @param flowId 流程id
     * @param title  流程标题
     */
    @Override
    @Transactional
    public void updateFlowTitle(String flowId, String title) {
        // Finished (COMPLETE) flows cannot be renamed.
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", flowId)
                .ne("flow_status","COMPLETE")
                .doQueryFirst(ApprovalFlowPojo.class);
        if (flow == null) throw new CommonException("流程不存在");
        //前端可能传过来的相同的流程标题
        if (Objects.equals(title, flow.getProcessTitle())) {
            // An unchanged title skips all four updates.
            return;
        }
        bd.getBusinessDatabase()
                .eq("id", flowId)
                .update("process_title",title)
                .doUpdate(ApprovalFlowPojo.class);
        bd.getBusinessDatabase()
                .eq("document_no", flowId)
                .update("process_title",title)
                .doUpdate(TodoTaskPojo.class);
        bd.getBusinessDatabase()
                .eq("document_no", flowId)
                .update("process_title",title)
                .doUpdate(CompletedTaskPojo.class);
        bd.getBusinessDatabase()
                .eq("document_no", flowId)
                .update("process_title",title)
                .doUpdate(InitiatedTaskPojo.class);
    }

    /**
     * 获取可编辑节点
     *
     * @param flowId 流程id
     */
    @Override
    public List<String> getEditableNodes(String flowId) {
        // 修改流程时可编辑节点，包括当前（退回）和之后的节点
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", flowId)
                .ne("flow_status","COMPLETE")
                .doQueryFirst(ApprovalFlowPojo.class);
        // Finished flows are refused.
        if (flow == null) throw new CommonException("流程不存在");
        // Nodes from the current order onward, including the current one (for example the node the
        // flow was returned to).
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .gteq("node_order",flow.getCurrentNode())
                .doQuery(ApprovalConfigPojo.class);
        // No such nodes gives an empty list.
        if (nodes.isEmpty()) return Collections.emptyList();
        // Only names are returned, in the order the query gives.
        return nodes.stream().map(ApprovalConfigPojo::getNodeName).collect(Collectors.toList());
    }

    /**
     * 修改发起流程
     *
     * @param form 包含修改参数
     */
    @Override
    @Transactional
    public void updateNode(UpdateNodeForm form) {
        // Finished (COMPLETE) flows are refused.
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", form.getFlowId())
                .ne("flow_status","COMPLETE")
                .doQueryFirst(ApprovalFlowPojo.class);
        // A missing flow stops the update before any change.
        if (flow == null) throw new CommonException("流程不存在");
        // The node config is changed before the title, in the same transaction.
        myself.updateNodeConfig(form);
        // Unlike updateFlowTitle, only the flow row gets the new title; task rows keep the old
        // one.
        if (!Objects.equals(flow.getProcessTitle(), form.getTitle())) {
            bd.getBusinessDatabase()
                    .eq("id",flow.getId())
                    .update("process_title",form.getTitle())
                    .doUpdate(ApprovalFlowPojo.class);
        }
    }

    /**
     * 更新流程节点
     */
    @Override
    public void updateNodeConfig(UpdateNodeForm form) {
        // 获取现有节点配置 -- id
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase()
                .eq("approval_id", form.getFlowId())
                .doQuery(ApprovalConfigPojo.class);
        // Existing nodes keyed by name; if a name repeats, the first row wins.
        Map<String,ApprovalConfigPojo> currentNodeMap = nodes.stream().collect(Collectors.toMap(
                ApprovalConfigPojo::getNodeName,
                node -> node,
                (oldValue, newValue) -> oldValue));
        // 新节点信息 userlist
        Map<String, ApprovalNodeDTO> newNodeMap = form.getNodeList().stream().collect(Collectors.toMap(
                ApprovalNodeDTO::getNodeName,
                node -> node,
                (oldValue, newValue) -> oldValue));
        //需要废弃掉后续所有的待办节点
        bd.getBusinessDatabase()
                .eq("document_no", form.getFlowId())
                .eq("is_delete", 0)
                .update("is_delete", 1)
                .doUpdate(TodoTaskPojo.class);
        // 更新已有节点
        boolean addNode = false;
        int orderOffset = 0;
        int shiftFrom = 0;
        // Form nodes are processed in ascending node order.
        List<ApprovalNodeDTO> sorted = form.getNodeList().stream().sorted(Comparator.comparing(ApprovalNodeDTO::getNodeOrder)).collect(Collectors.toList());
        // Only the "会签" node can be added or removed; every other node is matched by name and just
        // reassigned.
        ApprovalConfigPojo signNode = currentNodeMap.get("会签");
        ApprovalNodeDTO newSignNode = newNodeMap.get("会签");
        if (newSignNode != null) {
            //新的会签节点有用户  旧的会签节点没有就新增会签节点
            if (!newSignNode.getAssignees().isEmpty() && signNode == null) {
                // A new "会签" with assignees is inserted at the requested order, and existing nodes
                // at or after that order move down one. Example: A=1, B=2, C=3 plus "会签" at 2 ->
                // A=1, "会签"=2, B=3, C=4.
                int insertOrder = newSignNode.getNodeOrder();
                ApprovalConfigPojo addNewNode = new ApprovalConfigPojo();
                addNewNode.setApprovalId(form.getFlowId());
                addNewNode.setNodeName(newSignNode.getNodeName());
                addNewNode.setNodeOrder(insertOrder);
                addNewNode.setAssignees(JSON.toJSONString(newSignNode.getAssignees()));
                bd.getBusinessDatabase().doInsert(addNewNode);
                orderOffset = 1;
                shiftFrom = insertOrder;
                addNode = true;
            //新的会签节点没有用户，但是旧的会签节点有，说明需要将会签节点删除
            } else if (newSignNode.getAssignees().isEmpty() && signNode != null) {
                // A "会签" sent with no assignees is deleted, and later nodes move up one. Example:
                // "会签"=2, B=3 -> B=2.
                bd.getBusinessDatabase().eq("id", signNode.getId()).doDelete(ApprovalConfigPojo.class);
                orderOffset = -1;
                shiftFrom = signNode.getNodeOrder();
                addNode = true;
            }
        }
        //考虑到调整节点新增节点带来的顺序变化影响
        for (ApprovalNodeDTO newNode : sorted) {
            ApprovalConfigPojo node = currentNodeMap.get(newNode.getNodeName());
            // Form nodes with no existing row (by name) are ignored.
            if (node == null) continue;
            //有新增会签节点，就需要顺延后一位节点，或者删除会签节点，就需要将后一位节点往前提一个位置
            int finalOrder = node.getNodeOrder() >= shiftFrom ? node.getNodeOrder() + orderOffset : node.getNodeOrder();
            // Orders change only when a "会签" node was added or removed.
            if (addNode) {
                bd.getBusinessDatabase().eq("id", node.getId())
                        .update("node_order", finalOrder)
                        .update("assignees", JSON.toJSONString(newNode.getAssignees()))
                        .doUpdate(ApprovalConfigPojo.class);
            } else {
                // Otherwise only the assignee list is rewritten.
                bd.getBusinessDatabase().eq("id", node.getId())
                        .update("assignees", JSON.toJSONString(newNode.getAssignees()))
                        .doUpdate(ApprovalConfigPojo.class);
            }
        }
    }

    /**
     * 增加更新最新任务
     *
     * @param flow        流程
     * @param enableReturn 当前node节点需要返回传递
     */
    @Override
    public void updateTasks(ApprovalFlowPojo flow,String status,Integer enableReturn, ApprovalConfigPojo currentNode) {
        //更新已办
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .update("current_processor", currentNode == null ? "" : currentNode.getAssignees())
                .update("current_node",status)
                .doUpdate(CompletedTaskPojo.class);
        //更新已发起
        bd.getBusinessDatabase()
                .eq("document_no", flow.getId())
                .update("current_node",status)
                .update("current_processor", currentNode == null ? "" : currentNode.getAssignees())
                .update("enable_return",enableReturn)
                .doUpdate(InitiatedTaskPojo.class);
    }

    /**
     * 获取审批流程中模板、参数的变化
     *
     * @param form 包含审批流程、模板和参数分页查询的相关信息
     * @return 返回审批流程中模板、参数变化的分页结果
     */
    @Override
    public PageQueryResult<TemplateChangeView> getTemplateChanges(ApprovalAndParameterForm form) {
        // The template supplies the default return count.
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", form.getTemplateId())
                .doQueryFirst(TemplatePojo.class);
        // A missing template is an error before any view query.
        if (template == null) throw new CommonException("模板不存在");
        // Without a flow id, the template's own return_num selects the changes in the
        // "getParameterAndChange" view.
        if (form.getFlowId() == null) {
            // 调用视图进行分页查询
            return bd.getBusinessDatabase()
                    .viewQueryMode(true)
                    .view("getParameterAndChange")
                    .setVar("templateId", form.getTemplateId())
                    .setVar("returnNum", template.getReturnNum())
                    .doPageQuery(form.getPageNumber(), form.getPageSize(), TemplateChangeView.class);
        }
        ApprovalFlowPojo approvalFlow = bd.getBusinessDatabase()
                .eq("id", form.getFlowId())
                .doQueryFirst(ApprovalFlowPojo.class);
        // An unknown flow id falls back to the template's return_num.
        if (approvalFlow == null) {
            return bd.getBusinessDatabase()
                    .viewQueryMode(true)
                    .view("getParameterAndChange")
                    .setVar("templateId", form.getTemplateId())
                    .setVar("returnNum", template.getReturnNum())
                    .doPageQuery(form.getPageNumber(), form.getPageSize(), TemplateChangeView.class);
        }
        // With a flow, its return_num is used. cancelProcess raises the flow's and the template's
        // counters together.
        return bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("getParameterAndChange")
                .setVar("templateId", form.getTemplateId())
                .setVar("returnNum", approvalFlow.getReturnNum())
                .doPageQuery(form.getPageNumber(), form.getPageSize(), TemplateChangeView.class);

    }

    /**
     * 获取审批流程节点信息
     *
     * @param form 包含审批流程id
     * @return 审批流程节点信息视图
     */
    @Override
    public ApprovalFlowNodeView getApprovalProcess(ApprovalFlowForm form) {
        // An empty view is returned when the flow does not exist.
        ApprovalFlowNodeView flowNodeView = new ApprovalFlowNodeView();
        // 获取流程
        ApprovalFlowPojo approvalFlow = bd.getBusinessDatabase()
                .eq("id", form.getFlowId())
                .doQueryFirst(ApprovalFlowPojo.class);
        // Nothing is filled in for an unknown flow id.
        if (approvalFlow == null) return flowNodeView;
        // Collects timeline entries across all levels; they are sorted at the end.
        List<FlowNode> flowNodes = new ArrayList<>();
        // 获取所有流程记录
        List<ApprovalRecordPojo> allRecord = bd.getBusinessDatabase()
                .eq("flow_id", approvalFlow.getId())
                .orderBy("approval_time", "asc")
                .doQuery(ApprovalRecordPojo.class);
        // 模板
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", approvalFlow.getTemplateId())
                .doQueryFirst(TemplatePojo.class);
        // 查询当前节点
        if (approvalFlow.getCurrentNode() != null) {
            // A non-null current node gives its name and assignee names.
            ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                    .eq("approval_id", approvalFlow.getId())
                    .eq("node_order", approvalFlow.getCurrentNode())
                    .doQueryFirst(ApprovalConfigPojo.class);
            // Name of the node the flow currently waits on.
            flowNodeView.setCurrentNode(currentNode.getNodeName());
            // All assignees of that node, joined by spaces.
            flowNodeView.setProcessor(getUserNames(JSON.parseArray(currentNode.getAssignees()).toJavaList(String.class)));
        } else {
            // Finished flows have a null current node and show "无" for both node and processor.
            flowNodeView.setCurrentNode("无");
            flowNodeView.setProcessor("无");
        }
        // 流程名称+模板名称+模板版本+发起原因+发起人等级
        flowNodeView.setProgressTitle(approvalFlow.getProcessTitle());
        // Template name and version come from the template row, and status and creator from the
        // flow.
        flowNodeView.setContentName(template.getTemplateName());
        flowNodeView.setTemplateVersion(template.getVersion());
        flowNodeView.setExplanation(approvalFlow.getExplanation());
        flowNodeView.setFlowStatus(approvalFlow.getFlowStatus());
        // The creator id is shown as a username.
        flowNodeView.setCreateBy(xdapDeptUsersService.selectUserByID(approvalFlow.getCreateBy()).getUsername());
        flowNodeView.setCreateTime(approvalFlow.getCreatedTime());
        //获取审批全部节点
        List<ApprovalConfigPojo> nodes = bd.getBusinessDatabase()
                .eq("approval_id", form.getFlowId())
                .doQuery(ApprovalConfigPojo.class);
        // 节点名称可能重复，需要去重，否则会报错
        Map<String, ApprovalConfigPojo> nodesMap = nodes
                .stream()
                .filter(config -> config.getNodeName() != null)
                .collect(Collectors.toMap(ApprovalConfigPojo::getNodeName,
                        Function.identity(),
                        (existing, replacement) -> existing));
        // 按照审批等级分组节点
        Map<Integer, List<ApprovalRecordPojo>> levelMap = allRecord.stream()
                .collect(Collectors.groupingBy(ApprovalRecordPojo::getApprovalLevel,
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream()
                                .sorted(Comparator.comparing(ApprovalRecordPojo::getApprovalTime))
                                .collect(Collectors.toList()))));
        // 最大的等级
        int maxLevel = levelMap.keySet().stream().max(Integer::compare).orElse(1);
        // One pass per approval level (round). HashMap order is not sorted, but the final sort
        // fixes the display order. Duplicate node names within a level collapse to the earliest
        // record.
        for (Map.Entry<Integer, List<ApprovalRecordPojo>> entry : levelMap.entrySet()) {
            int level = entry.getKey();
            // 当前等级不能重复获取流程节点配置
            Set<Integer> nodeList = new HashSet<>();
            List<ApprovalRecordPojo> records = entry.getValue();
            //node属性重复需要去重 - 返回（会重复存入节点）
            List<ApprovalRecordPojo> uniqueRecords = new ArrayList<>(records.stream()
                    .collect(Collectors.toMap(
                            ApprovalRecordPojo::getNode,
                            Function.identity(),
                            (first, second) -> first))
                    .values());
            // 获取流程节点id
            uniqueRecords.forEach(approvalRecord -> {
                // Records for configured nodes are rebuilt from the config through getFlowNodeView
                // at this level, which reads every record of that node.
                ApprovalConfigPojo approvalConfigPojo = nodesMap.get(approvalRecord.getNode());
                if (approvalConfigPojo != null) {
                    // 根据流程记录获取信息
                    flowNodes.add(getFlowNodeView(approvalConfigPojo, form.getFlowId(), level));
                    // Remembers which node orders this level already shows, so pending nodes are
                    // not added twice.
                    nodeList.add(approvalConfigPojo.getNodeOrder());
                } else {
                    // 记录不对应配置节点时，直接按记录生成节点
                    FlowNode flowNode = new FlowNode();
                    // Message entries ("发起审批", "退回至…" and similar) match no configured node and
                    // are shown from the record itself. For those entries this class stores a
                    // username in the record's user field.
                    flowNode.setNode(approvalRecord.getNode());
                    flowNode.setTodoUserName(approvalRecord.getUserId());
                    flowNode.setResult(approvalRecord.getResult());
                    flowNode.setApprovalTime(approvalRecord.getApprovalTime());
                    flowNodes.add(flowNode);
                }
            });
            // 最大等级需要补充待处理的信息
            if (level == maxLevel && Objects.equals(approvalFlow.getFlowStatus(), "APPROVING")) {
                nodes.forEach(node -> {
                    // Nodes from the current one onward that have no record yet in this round are
                    // shown as pending. Example: nodes 1-4, current 3, records for 1 and 2 ->
                    // nodes 3 and 4 are added.
                    if (!nodeList.contains(node.getNodeOrder()) && node.getNodeOrder() >= approvalFlow.getCurrentNode()) {
                        flowNodes.add(getFlowNodeView(node, form.getFlowId(), maxLevel));
                    }
                });
            }
        }
        // 节点排序
        List<FlowNode> sortedNode = flowNodes.stream()
                .sorted(Comparator.comparing(FlowNode::getApprovalTime, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(FlowNode::getNodeOrder))
                .collect(Collectors.toList());
        // 设置返回视图
        flowNodeView.setFlowNodes(sortedNode);
        // Entries are sorted by approval time with undated (pending) entries last, and then by
        // node order.
        return flowNodeView;
    }

    /**
     * 构造流程节点信息
     *
     * @param node  节点配置
     * @param flowId 流程id
     * @param level  等级
     */
    private FlowNode getFlowNodeView(ApprovalConfigPojo node, String flowId, int level) {
        // Builds one timeline entry for a node in a given round.
        FlowNode nodeView = new FlowNode();
        // A "会签" node is pending until every assignee has acted, unless one of them rejected or
        // returned.
        if (Objects.equals(node.getNodeName(), "会签")) {
            // 判断会签有几个人待处理  (记录结果可能会有重复)
            List<ApprovalRecordPojo> records = bd.getBusinessDatabase()
                    .eq("flow_id", flowId)
                    .eq("node", node.getNodeName())
                    .eq("approval_level", level)
                    .doQuery(ApprovalRecordPojo.class);
            // Records can repeat, so results are judged as a set of values.
            List<String> results = records.stream().map(ApprovalRecordPojo::getResult).collect(Collectors.toList());
            // 会签内部排序
            List<ApprovalRecordPojo> reversedTime = records.stream()
                    .sorted(Comparator.comparing(ApprovalRecordPojo::getApprovalTime).reversed())
                    .collect(Collectors.toList());
            // Fewer records than assignees and no REJECT or RETURN means still waiting. Example: 3
            // assignees, 2 PASS -> "待审批".
            if (records.size() != JSON.parseArray(node.getAssignees()).size() && !(results.contains("REJECT") || results.contains("RETURN"))) {
                nodeView.setNodeOrder(node.getNodeOrder());
                nodeView.setNode(node.getNodeName());
                nodeView.setResult("待审批");
                List<String> includedIds = records.stream()
                        .map(ApprovalRecordPojo::getUserId)
                        .collect(Collectors.toList());
                // The actors' ids are joined into names.
                nodeView.setTodoUserName(getUserNames(includedIds));
                // All assignees are listed as undoUserName.
                nodeView.setUndoUserName(getUserNames(JSON.parseArray(node.getAssignees()).toJavaList(String.class)));
            } else {
                // Finished "会签" nodes get a combined result.
                nodeView.setNodeOrder(node.getNodeOrder());
                // REJECT wins over RETURN, and RETURN wins over PASS. Example: PASS, RETURN,
                // REJECT -> REJECT.
                String result = "PASS";
                if (results.contains("RETURN")) result = "RETURN";
                if (results.contains("REJECT")) result = "REJECT";
                nodeView.setResult(result);
                nodeView.setNode(node.getNodeName());
                // Both name lists show all assignees for a finished "会签".
                nodeView.setUndoUserName(getUserNames(JSON.parseArray(node.getAssignees()).toJavaList(String.class)));
                nodeView.setTodoUserName(getUserNames(JSON.parseArray(node.getAssignees()).toJavaList(String.class)));
                // The time shown is that of the latest record.
                nodeView.setApprovalTime(reversedTime.get(0).getApprovalTime());
                // One "name:opinion" line per record; a null opinion becomes empty text.
                nodeView.setOpinions(records.stream()
                        .map(approvalRecord -> getUserNames(Collections.singletonList(approvalRecord.getUserId())) + ":" + (approvalRecord.getOpinion() == null ? "" : approvalRecord.getOpinion()))
                        .collect(Collectors.toList()));
            }
        } else {
            // 获取流程节点状态
            ApprovalRecordPojo flowRecord = bd.getBusinessDatabase()
                    .eq("flow_id", flowId)
                    .eq("node", node.getNodeName())
                    .eq("approval_level", level)
                    .doQueryFirst(ApprovalRecordPojo.class);
            // For ordinary nodes the first record at this node and level is the decision.
            nodeView.setNodeOrder(node.getNodeOrder());
            nodeView.setNode(node.getNodeName());
            // A found record supplies the result, the actor and the time.
            if (flowRecord != null) {
                nodeView.setResult(flowRecord.getResult());
                // The opinion text is used as stored, with the actor's name in front.
                nodeView.setOpinions(Collections.singletonList(getUserNames(Collections.singletonList(flowRecord.getUserId())) + ":" + flowRecord.getOpinion()));
                nodeView.setApprovalTime(flowRecord.getApprovalTime());
                nodeView.setTodoUserName(getUserNames(Collections.singletonList(flowRecord.getUserId())));
            } else {
                // No record yet means the node is still awaiting approval, with no actor shown.
                nodeView.setResult("待审批");
                nodeView.setTodoUserName("");
            }
            // All assignees are always listed as possible handlers.
            nodeView.setUndoUserName(getUserNames(JSON.parseArray(node.getAssignees()).toJavaList(String.class)));
        }
        return nodeView;
    }

    /**
     * 根据用户id集合获取用户名称
     *
     * @param userIds 用户id列表
     * @return 用户名称字符串，用空格分隔
     */
    private String getUserNames(List<String> userIds) {
        // Names are joined by single spaces; an empty list gives an empty string.
        StringJoiner joiner = new StringJoiner(" ");
        for (String userId : userIds) {
            // One system-database query per id.
            XdapUsers user = bd.getSystemDatabase()
                    .eq("id", userId)
                    .doQueryFirst(XdapUsers.class);
            // Unknown ids are shown as the raw id so that nothing is dropped.
            if (user != null) {
                // 用户存在时，添加用户名
                joiner.add(user.getUsername());
            } else {
                // 如果查询不到对应的用户名，则记录id
                joiner.add(userId);
            }
        }
        // Returns the joined names.
        return joiner.toString();
    }

    /**
     * Lets the initiator withdraw a running flow. The flow becomes RETURNED, the template goes
     * back to DRAFT, and pre_node remembers the node it was waiting at.
     */
    @Override
    @Transactional
    public void handleReturn(HandleApprovalRequest request) {
        // 获取流程
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", request.getFlowId())
                .doQueryFirst(ApprovalFlowPojo.class);
        // A missing flow stops here.
        if (flow == null) throw new CommonException("流程不存在");
        // 申请人才能撤回
        if (!Objects.equals(flow.getCreateBy(), request.getUserId())) {
            // Only the creator of the flow may withdraw it.
            throw new CommonException("不是申请人无法撤回");
        }
        // 在流程才能撤回
        if (!Objects.equals(flow.getFlowStatus(), "APPROVING")) {
            // Only APPROVING flows can be withdrawn.
            throw new CommonException("不在流程无法撤回");
        }
        // The node the flow is waiting on supplies the lock key and is handed to cancelProcess.
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", request.getFlowId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        // 处理
        String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
        // Uses the same lock key as handleApproval, so a withdrawal and an approval at the same
        // node cannot run together.
        String lockValue = UUID.randomUUID().toString();
        // The lock expires after 5 seconds; failure ends the call with a retry message.
        boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);

        // A busy node refuses the withdrawal instead of waiting.
        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        // The result check sits inside try so that the lock is released on every path.
        try {
            // The request must carry the result "RETURN".
            if (!"RETURN".equals(request.getResult())) throw new CommonException("无法撤回");
            // The latest record's level is the base for the new round.
            ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                    .eq("flow_id", flow.getId())
                    .orderBy("approval_time", "desc")
                    .doQueryFirst(ApprovalRecordPojo.class);
            // The MSG record is stamped one second ahead so it sorts after records written in the
            // same second, and its level is the latest plus 1 to open a new round.
            ApprovalRecordPojo approvalRecord = new ApprovalRecordPojo(flow.getId(), "已撤回", xdapDeptUsersService.selectUserByID(request.getUserId()).getUsername(), "撤回", "MSG", Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), lastedRecord.getApprovalLevel() + 1);
            // The withdrawal message is saved before the flow is stopped.
            bd.getBusinessDatabase().doInsert(approvalRecord);
            // 删除待办
            myself.cancelProcess(flow, currentNode,"RETURNED",request.getUserId());
        } finally {
            // Unlocks with the value from this acquisition.
            redisLockUtil.unlock(lockKey,lockValue);
        }
    }

    /**
     * Sends the flow back from the current node to an earlier node chosen by name, keeping it
     * APPROVING. The node being left is stored in pre_node for a later direct send.
     */
    @Override
    @Transactional
    public void handleReturnToNode(HandleReturnNodeForm form) {
        // 流程
        ApprovalFlowPojo flow = bd.getBusinessDatabase()
                .eq("id", form.getFlowId())
                .doQueryFirst(ApprovalFlowPojo.class);
        // A missing flow stops here.
        if (flow == null) throw new CommonException("流程不存在");
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("id", flow.getTemplateId())
                .doQueryFirst(TemplatePojo.class);
        // The current node is found by the flow's current_node order.
        ApprovalConfigPojo currentNode = bd.getBusinessDatabase()
                .eq("approval_id", flow.getId())
                .eq("node_order", flow.getCurrentNode())
                .doQueryFirst(ApprovalConfigPojo.class);
        // 判断是否为当前节点审批人
        if (!hasPermission(currentNode, form.getProcessUserId())) {
            // Only an assignee of the current node (processUserId) may send the flow back.
            throw new CommonException("无权限操作");
        }
        // 处理退回
        String lockKey = FLOW_LOCK_PREFIX + flow.getId() + ":" + currentNode.getNodeName();
        // Same lock key as handleApproval for this node.
        String lockValue = UUID.randomUUID().toString();
        // The lock expires after 5 seconds.
        boolean lockAcquired = redisLockUtil.tryLock(lockKey, lockValue, FLOW_LOCK_EXPIRE_SECONDS, TimeUnit.SECONDS);
        // A busy node refuses the return instead of waiting.
        if (!lockAcquired) {
            throw new CommonException("当前节点正在处理，请稍后重试");
        }
        try {
            // 当前节点待办改为无用
            bd.getBusinessDatabase()
                    .eq("document_no", flow.getId())
                    .eq("current_node", currentNode.getNodeName())
                    .update("is_delete", 1)
                    .update("last_update_date", Timestamp.valueOf(LocalDateTime.now()))
                    .doUpdate(TodoTaskPojo.class);
            // 更新流程当前节点，设置前驱节点
            ApprovalConfigPojo toNode = bd.getBusinessDatabase()
                    .eq("approval_id", form.getFlowId())
                    .eq("node_name", form.getNodeName())
                    .doQueryFirst(ApprovalConfigPojo.class);
            // The target is the first config row with the given name in this flow.
            if (toNode == null) throw new CommonException("找不到目标节点");
            // current_node moves to the target and pre_node keeps the node being left, so
            // directSendingApproval can later jump straight back.
            bd.getBusinessDatabase()
                    .eq("id", flow.getId())
                    .update("current_node", toNode.getNodeOrder())
                    .update("pre_node", flow.getCurrentNode())
                    .doUpdate(ApprovalFlowPojo.class);
            // 目标节点生成待办
            myself.addNodeTodo(flow, toNode, template, form.getCreateUserId(), 0);
            // 保存审批记录
            ApprovalRecordPojo lastedRecord = bd.getBusinessDatabase()
                    .eq("flow_id", flow.getId())
                    .orderBy("approval_time", "desc")
                    .doQueryFirst(ApprovalRecordPojo.class);
            // A RETURN record at the old level marks the current node as handled in the round that
            // is ending.
            ApprovalRecordPojo flowRecord = new ApprovalRecordPojo(flow.getId(), currentNode.getNodeName(), form.getProcessUserId(), "退回", "RETURN", Timestamp.valueOf(LocalDateTime.now()), lastedRecord.getApprovalLevel());
            bd.getBusinessDatabase().doInsert(flowRecord);
            // A MSG "退回至…" record one second later at level + 1 opens a new round and is the
            // latest record. Decisions at the target node therefore count fresh. Example: level 2,
            // returned from node 3 to node 1 -> RETURN at 2 and MSG at 3, and node 1's next
            // approval is recorded at level 3.
            ApprovalRecordPojo approvalRecord = new ApprovalRecordPojo(flow.getId(), "退回至" + toNode.getNodeName(), xdapDeptUsersService.selectUserByID(form.getProcessUserId()).getUsername(), "退回", "MSG", Timestamp.valueOf(LocalDateTime.now().plusSeconds(1)), lastedRecord.getApprovalLevel() + 1);
            bd.getBusinessDatabase().doInsert(approvalRecord);
        } finally {
            // Unlocks with the value from this acquisition, even when the target node is missing.
            redisLockUtil.unlock(lockKey,lockValue);
        }
    }
}
