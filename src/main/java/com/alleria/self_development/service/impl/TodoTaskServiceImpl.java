package com.alleria.self_development.service.impl;

import com.alibaba.fastjson2.JSON;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.RejectTodoRequest;
import com.alleria.self_development.controller.request.TodoTaskRequest;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.enums.CurrentNodeEnum;
import com.alleria.self_development.domain.enums.DistributeStatusEnum;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.TodoTaskService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its two injected collaborators, so one instance can serve all callers;
 * every query or update chain starts from its own call to the database holder.
 */
@Service
public class TodoTaskServiceImpl implements TodoTaskService {

    /**
     * Resolves user ids to user records; used to show processor names and to fill the creator's
     * username on new task rows.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;


    /**
     * Holder of the business database; each read or write in this class begins with a call to it
     * and then adds filters, ordering and updates fluently.
     */
    @Resource
    private BusinessDatabase bd;

    /**
     * Pages the tasks started by the given creator, newest first, with paging done by the
     * database; the total count comes from the same paged query. Each returned row is a copy whose
     * current processor holds usernames instead of raw ids.
     */
    @Override
    public PageResultDTO<InitiatedTaskPojo> selectByPage(TodoTaskRequest taskRequest) {
        // The creator id is required and is checked before any query runs, so a missing id fails
        // with an error rather than listing every user's tasks.
        if (ObjectUtils.isEmpty(taskRequest.getCreatedById())) {
            throw new CommonException("请传入发起人");
        }
        List<InitiatedTaskPojo> tasks = new ArrayList<>();
        PageResultDTO<InitiatedTaskPojo> taskPojoPageResultDTO = new PageResultDTO<>();
        // Soft-deleted rows (is_delete = 1) are left out; page and size are passed unchanged to
        // the paged query.
        PageQueryResult<InitiatedTaskPojo> queryResult = bd.getBusinessDatabase().eq("created_by_id",
                taskRequest.getCreatedById())
                .eq("is_delete", 0)
                .orderBy("creation_date", "desc")
                .doPageQuery(taskRequest.getPage(), taskRequest.getSize(),
                        InitiatedTaskPojo.class);
        for (InitiatedTaskPojo taskPojo : queryResult.getResult()) {
            InitiatedTaskPojo copiedTask = new InitiatedTaskPojo();
            // The raw processor value is read before the copy, because the copy's processor field
            // is replaced below with the display form.
            String currentProcessor = taskPojo.getCurrentProcessor();
            BeanUtils.copyProperties(taskPojo, copiedTask);

            List<String> processorNames = new ArrayList<>();

            // An empty or null processor yields an empty name list, which joins to an empty string
            // rather than null.
            if (ObjectUtils.isNotEmpty(currentProcessor)) {
                try {
                    // Expects a JSON array of user ids, for example ["a","b"]; each id is looked
                    // up one at a time, so a row with n processors costs n user lookups.
                    processorNames = JSON.parseArray(currentProcessor).toList(String.class).stream()
                            .map(x -> {
                                XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(x);
                                if (ObjectUtils.isNotEmpty(xdapUsers)) {
                                    return xdapUsers.getUsername();
                                }
                                // An id with no user record still appears in the output, as a
                                // fixed prefix followed by the id, so the count of names matches
                                // the count of ids.
                                return "未知用户名:" + x;
                            })
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    // If the value is not a JSON array of strings, parsing throws and the raw
                    // stored text is shown as the single entry.
                    processorNames = Collections.singletonList(currentProcessor);
                }
            }

            // Names are joined with a comma and no space; for users "Ann" and "Bo" the field
            // becomes "Ann,Bo".
            copiedTask.setCurrentProcessor(String.join(",", processorNames));


            tasks.add(copiedTask);
        }
        taskPojoPageResultDTO.setList(tasks);
        taskPojoPageResultDTO.setTotalCount(queryResult.getCount());
        return taskPojoPageResultDTO;
    }

    @Override
    public PageResultDTO<TodoTaskPojo> selectByresPersonTodoPage(TodoTaskRequest todoTaskRequest) {
        PageResultDTO<TodoTaskPojo> pageResultDTO = new PageResultDTO<>();
        PageQueryResult<TodoTaskPojo> queryResult = bd.getBusinessDatabase()
                .eq("owner_id", todoTaskRequest.getPersonId())
                .eq("is_delete", 0)
                .orderBy("creation_date", "desc")
                .doPageQuery(todoTaskRequest.getPage(),
                        todoTaskRequest.getSize(), TodoTaskPojo.class);
        List<TodoTaskPojo> tasks = new ArrayList<>();
        for (TodoTaskPojo todoTaskPojo : queryResult.getResult()) {
            TodoTaskPojo copiedTodo = new TodoTaskPojo();
            String currentProcessor = todoTaskPojo.getCurrentProcessor();
            BeanUtils.copyProperties(todoTaskPojo, copiedTodo);

            List<String> processorNames = new ArrayList<>();

            // Same processor conversion as above: a JSON id array becomes comma-joined usernames,
            // an unknown id keeps a prefixed id, and text that does not parse is kept as is.
            if (ObjectUtils.isNotEmpty(currentProcessor)) {
                try {
                    processorNames = JSON.parseArray(currentProcessor).toList(String.class).stream()
                            .map(x -> {
                                XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(x);
                                if (ObjectUtils.isNotEmpty(xdapUsers)) {
                                    return xdapUsers.getUsername();
                                }
                                return "未知用户名:" + x;
                            })
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    processorNames = Collections.singletonList(currentProcessor);
                }
            }

            copiedTodo.setCurrentProcessor(String.join(",", processorNames));
            tasks.add(copiedTodo);
        }
        pageResultDTO.setList(tasks);
        pageResultDTO.setTotalCount(queryResult.getCount());
        return pageResultDTO;

    }

    /**
     * Lists the finished tasks owned by the person, keeping only the newest row for each document
     * number, newest first, and pages the result in memory. All matching rows are loaded without
     * paging because duplicates must be removed before pages are cut; paging first would give
     * short pages and a wrong total.
     */
    @Override
    public PageResultDTO<CompletedTaskPojo> selectByresPersonCompletedPage(TodoTaskRequest taskRequest) {
        PageResultDTO<CompletedTaskPojo> pageResultDTO = new PageResultDTO<>();
        // Loads every non-deleted row for this owner in one query, so the work grows with the
        // owner's full history, not with the page size.
        List<CompletedTaskPojo> completedTaskPojos = bd.getBusinessDatabase()
                .eq("owner_id", taskRequest.getPersonId())
                .eq("is_delete", 0)
                .orderBy("creation_date", "desc")
                .doQuery(CompletedTaskPojo.class);
        List<CompletedTaskPojo> tasks = new ArrayList<>();
        for (CompletedTaskPojo taskPojo : completedTaskPojos) {
            CompletedTaskPojo copiedTask = new CompletedTaskPojo();
            String currentProcessor = taskPojo.getCurrentProcessor();
            BeanUtils.copyProperties(taskPojo, copiedTask);

            List<String> processorNames = new ArrayList<>();

            if (ObjectUtils.isNotEmpty(currentProcessor)) {
                try {
                    processorNames = JSON.parseArray(currentProcessor).toList(String.class).stream()
                            .map(x -> {
                                XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(x);
                                if (ObjectUtils.isNotEmpty(xdapUsers)) {
                                    return xdapUsers.getUsername();
                                }
                                return "未知用户名:" + x;
                            })
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    processorNames = Collections.singletonList(currentProcessor);
                }
            }

            copiedTask.setCurrentProcessor(String.join(",", processorNames));


            tasks.add(copiedTask);
        }
        // Groups by document number and, when two rows share one, keeps the row with the later
        // creation date; for example rows D1@09:00 and D1@10:00 leave only D1@10:00.
        List<CompletedTaskPojo> collect = new ArrayList<>(tasks.stream()
                .collect(Collectors.toMap(
                        CompletedTaskPojo::getDocumentNo,       // 主键字段
                        Function.identity(),                  // 对象本身
                        BinaryOperator.maxBy(Comparator.comparing(CompletedTaskPojo::getCreationDate)) // 比较字段
                ))
                .values());
        // The map loses the query order, so the survivors are sorted again by creation date,
        // newest first.
        collect.sort(Comparator.comparing(CompletedTaskPojo::getCreationDate).reversed());

        // Pages are 1-based and page must be at least 1, since a lower page gives a negative start
        // and subList rejects it. With 25 rows and size 10, page 3 gives 20 to 25 (five rows), and
        // page 4 gives 25 to 25 (an empty page).
        int fromIndex = Math.min((taskRequest.getPage() - 1) * taskRequest.getSize(), collect.size());
        int toIndex = Math.min(fromIndex + taskRequest.getSize(), collect.size());

        // The returned page is a view of the sorted list, and the total is the count after
        // duplicates are removed, not the raw row count.
        List<CompletedTaskPojo> paginatedList = collect.subList(fromIndex, toIndex);
        pageResultDTO.setList(paginatedList);
        pageResultDTO.setTotalCount(collect.size());
        return pageResultDTO;

    }

    @Override
    public void createResPerson(List<EngineParamDetailDTO> paramDetailPojosAll, String userID) {
        // Only the first entry's model id is read, so an empty list fails here with an index error
        // before anything is written.
        String modelId = paramDetailPojosAll.get(0).getEngineModelId();

        // Parameter rows are marked distributed one by one; this must happen before the
        // remaining-parameter query below, so the rows just assigned are no longer counted as
        // undistributed.
        for (EngineParamDetailDTO engineParamDetailDTO : paramDetailPojosAll) {
            bd.getBusinessDatabase().update("is_distributed_res", 1)
                    .update("responsible_person_id", engineParamDetailDTO.getResPersonId())
                    .eq("id", engineParamDetailDTO.getId())
                    .doUpdate(EngineParamDetailPojo.class);
        }

        ArrayList<TodoTaskPojo> todoTaskPojos = new ArrayList<>();

        // The creator may be missing, in which case the new task rows get an empty creator name.
        XdapUsers createdUser = xdapDeptUsersService.selectUserByID(userID);

        // The model row gives the task title and version; its name and version are read directly
        // below.
        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", modelId)
                .doQueryFirst(DataEntryEngineModelPojo.class);

        Set<String> resIds = paramDetailPojosAll.stream()
                .map(EngineParamDetailDTO::getResPersonId)
                .collect(Collectors.toSet());

        for (String resId : resIds) {
            List<TodoTaskPojo> resTodos = bd.getBusinessDatabase()
                    .eq("model_id", modelId)
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("is_delete", 0)
                    .eq("owner_id", resId)
                    .eq("process_title", model.getModelName() + "-分发参数填写人任务")
                    .doQuery(TodoTaskPojo.class);
            if (!resTodos.isEmpty()) {
                continue;
            }

            TodoTaskPojo todoTaskPojo = new TodoTaskPojo();

            todoTaskPojo.setCreatedById(userID);
            todoTaskPojo.setDocumentNo(UUID.randomUUID().toString());
            todoTaskPojo.setProcessTitle(model.getModelName() + "-分发参数填写人任务");
            todoTaskPojo.setCurrentNode("待分解");
            // The processor is stored as a one-element JSON array holding the owner id, the form
            // the read methods parse back into names.
            todoTaskPojo.setCurrentProcessor(JSON.toJSONString(Collections.singletonList(resId)));
            todoTaskPojo.setStatusCode(null);
            todoTaskPojo.setModelName(ObjectUtils.isNotEmpty(model) ? model.getModelName() : "");
            todoTaskPojo.setModelId(modelId);
            todoTaskPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            todoTaskPojo.setDataType(CurrentNodeEnum.JOBSPLIT.getDesc());
            todoTaskPojo.setVersionNumber(ObjectUtils.isNotEmpty(model) ? model.getVersionNumber() : 0);
            todoTaskPojo.setIsDelete(0);
            todoTaskPojo.setOwnerId(resId);

            todoTaskPojo.setCreatedBy(ObjectUtils.isNotEmpty(createdUser) ? createdUser.getUsername() : "");
            todoTaskPojos.add(todoTaskPojo);
        }
        //批量插入
        if (!todoTaskPojos.isEmpty()) {
            bd.getBusinessDatabase().doBatchInsert(todoTaskPojos);
        }


        // Counts the parameters of the model's current version that still have no responsible
        // person, after this call's own updates.
        List<EngineParamDetailPojo> toBeDistributedParams = bd.getBusinessDatabase().eq("engine_model_id", modelId)
                .eq("major_version", model.getVersionNumber())
                .eq("is_distributed_res", 0)
                .doQuery(EngineParamDetailPojo.class);

        // No remaining parameters sets the model to fully distributed; any remaining ones set it
        // to partly distributed.
        if (ObjectUtils.isEmpty(toBeDistributedParams)) {
            bd.getBusinessDatabase().eq("id", modelId)
                    .update("distribute_status", DistributeStatusEnum.DISTRIBUTED.getCode())
                    .doUpdate(DataEntryEngineModelPojo.class);

        } else {
            bd.getBusinessDatabase().eq("id", modelId)
                    .update("distribute_status", DistributeStatusEnum.PART.getCode())
                    .doUpdate(DataEntryEngineModelPojo.class);
        }


        // The assigner's initiated row is found by model, type, creator and the responsible-person
        // title; there is at most one per such key because later calls update it instead of
        // inserting.
        InitiatedTaskPojo initiatedTask = bd.getBusinessDatabase()
                .eq("model_id", model.getId())
                .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                .eq("created_by_id", userID)
                .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                .doQueryFirst(InitiatedTaskPojo.class);

        // The node text follows the same rule as the model status: finished when nothing is left
        // to assign, pending otherwise.
        String disStatus = ObjectUtils.isEmpty(toBeDistributedParams) ? "已分解" : "待分解";

        if (ObjectUtils.isEmpty(initiatedTask)) {

            InitiatedTaskPojo initiatedTaskPojo = new InitiatedTaskPojo();


            initiatedTaskPojo.setCreatedById(userID);
            initiatedTaskPojo.setDocumentNo(UUID.randomUUID().toString());
            initiatedTaskPojo.setProcessTitle(model.getModelName() + "-分发参数责任人任务");
            initiatedTaskPojo.setCurrentNode(disStatus);
            // When everything is assigned there is no processor (null); otherwise it lists every
            // responsible person id in this call's set as a JSON array, which replaces any earlier
            // list.
            initiatedTaskPojo.setCurrentProcessor(ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(resIds));
            initiatedTaskPojo.setStatusCode(null);
            initiatedTaskPojo.setModelName(ObjectUtils.isNotEmpty(model) ? model.getModelName() : "");
            initiatedTaskPojo.setModelId(modelId);
            initiatedTaskPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            initiatedTaskPojo.setDataType(CurrentNodeEnum.JOBSPLIT.getDesc());
            initiatedTaskPojo.setVersionNumber(ObjectUtils.isNotEmpty(model) ? model.getVersionNumber() : 0);
            initiatedTaskPojo.setIsDelete(0);


            initiatedTaskPojo.setCreatedBy(ObjectUtils.isNotEmpty(createdUser) ? createdUser.getUsername() : "");

            bd.getBusinessDatabase().doInsert(initiatedTaskPojo);
        } else {
            // The existing row keeps its document number and creation date; only the node and
            // processor are refreshed.
            bd.getBusinessDatabase()
                    .eq("id", initiatedTask.getId())
                    .update("current_node", disStatus)
                    .update("current_processor",
                            ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(resIds))
                    .doUpdate(InitiatedTaskPojo.class);
        }

        // Same upsert for the completed table, looked up by the same key as the initiated row.
        CompletedTaskPojo completedTask = bd.getBusinessDatabase()
                .eq("model_id", model.getId())
                .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                .eq("created_by_id", userID)
                .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                .doQueryFirst(CompletedTaskPojo.class);

        if (ObjectUtils.isEmpty(completedTask)) {
            CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();


            completedTaskPojo.setCreatedById(userID);
            completedTaskPojo.setDocumentNo(UUID.randomUUID().toString());
            completedTaskPojo.setProcessTitle(model.getModelName() + "-分发参数责任人任务");
            completedTaskPojo.setCurrentNode(disStatus);
            completedTaskPojo.setCurrentProcessor(ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(resIds));
            completedTaskPojo.setStatusCode(null);
            completedTaskPojo.setModelName(ObjectUtils.isNotEmpty(model) ? model.getModelName() : "");
            completedTaskPojo.setModelId(modelId);
            completedTaskPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            completedTaskPojo.setDataType(CurrentNodeEnum.JOBSPLIT.getDesc());
            completedTaskPojo.setVersionNumber(ObjectUtils.isNotEmpty(model) ? model.getVersionNumber() : 0);
            completedTaskPojo.setOwnerId(userID);
            completedTaskPojo.setIsDelete(0);


            completedTaskPojo.setCreatedBy(ObjectUtils.isNotEmpty(createdUser) ? createdUser.getUsername() : "");

            bd.getBusinessDatabase().doInsert(completedTaskPojo);
        } else {
            bd.getBusinessDatabase()
                    .eq("id", completedTask.getId())
                    .update("current_node", disStatus)
                    .update("current_processor",
                            ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(resIds))
                    .doUpdate(CompletedTaskPojo.class);
        }


    }

    @Override
    public void rejectTodo(RejectTodoRequest request) {
        TodoTaskPojo todoTaskPojo = bd.getBusinessDatabase().eq("id", request.getTodoId())
                .doQueryFirst(TodoTaskPojo.class);

        if (ObjectUtils.isEmpty(todoTaskPojo)) {
            throw new CommonException("待办任务不存在");
        }

        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", todoTaskPojo.getModelId())
                .doQueryFirst(DataEntryEngineModelPojo.class);

        if (ObjectUtils.isEmpty(model)) {
            throw new CommonException("机型不存在，请检查");
        }

        // Filler path: the filler id is set and the responsible id is empty.
        if (ObjectUtils.isNotEmpty(request.getFillerId()) &&
                ObjectUtils.isEmpty(request.getResponsiblePersonId())
        ) {

            // Frees every parameter of the current version that this filler holds, so they can be
            // handed to a filler again.
            bd.getBusinessDatabase()
                    .eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .eq("filled_by", request.getFillerId())
                    .update("is_distributed_filled", 0)
                    .update("filled_by", null)
                    .doUpdate(EngineParamDetailPojo.class);
            TodoTaskPojo resTodo = bd.getBusinessDatabase().eq("model_id", todoTaskPojo.getModelId())
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("owner_id", todoTaskPojo.getCreatedById())
                    .doQueryFirst(TodoTaskPojo.class);
            if (resTodo!=null &&resTodo.getIsDelete() == 1) {
                bd.getBusinessDatabase().eq("id", resTodo.getId())
                        .update("is_delete", 0)
                        .doUpdate(TodoTaskPojo.class);
                bd.getBusinessDatabase()
                        .eq("model_id", model.getId())  // 模型ID
                        .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                        .eq("created_by_id", todoTaskPojo.getCreatedById())
                        .eq("process_title", model.getModelName() + "-分发参数填写人任务")
                        .update("current_node", "待分解")
                        .update("current_processor", null)  // 待分配阶段无处理人
                        .doUpdate(InitiatedTaskPojo.class);
                bd.getBusinessDatabase()
                        .eq("model_id", model.getId())  // 模型ID
                        .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                        .eq("owner_id", todoTaskPojo.getCreatedById())
                        .eq("process_title", model.getModelName() + "-分发参数填写人任务")
                        .update("current_node", "待分解")
                        .update("current_processor", null)  // 待分配阶段无处理人
                        .doUpdate(CompletedTaskPojo.class);
            }
        } else if (ObjectUtils.isNotEmpty(request.getFillerId()) ||
                ObjectUtils.isEmpty(request.getResponsiblePersonId())
        ) {
            // Reached when both ids are set or neither is set.
            throw new CommonException("参数错误");
        } else {
            // Read before the reset below: these are the current-version parameters held by anyone
            // other than this responsible person, and they decide the new model status.
            List<EngineParamDetailPojo> pojoList = bd.getBusinessDatabase()
                    .eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .ne("responsible_person_id", request.getResponsiblePersonId())
                    .doQuery(EngineParamDetailPojo.class);
            // Clears the responsible assignment and any filler assignment on this person's
            // parameters, returning them to undistributed.
            bd.getBusinessDatabase()
                    .eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .eq("responsible_person_id", request.getResponsiblePersonId())
                    .update("is_distributed_res", 0)
                    .update("responsible_person_id", null)
                    .update("is_distributed_filled", 0)
                    .update("filled_by", null)
                    .doUpdate(EngineParamDetailPojo.class);

            // If no other person holds parameters, the model returns to undistributed; otherwise
            // it stays partly distributed.
            Integer status = pojoList.isEmpty() ? DistributeStatusEnum.UNDISTRIBUTED.getCode() : DistributeStatusEnum.PART.getCode();
            bd.getBusinessDatabase().eq("id", model.getId())
                    .update("distribute_status", status)
                    .doUpdate(DataEntryEngineModelPojo.class);
            //退回 分发参数责任人已发起任务
            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("created_by_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                    .update("current_node", "待分解")
                    .update("current_processor", null)  // 待分配阶段无处理人
                    .doUpdate(InitiatedTaskPojo.class);
            //退回 分发参数责任人任务
            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("owner_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                    .update("current_node", "待分解")
                    .update("current_processor", null)  // 待分配阶段无处理人
                    .doUpdate(CompletedTaskPojo.class);
        }
        //删除自己
        bd.getBusinessDatabase().eq("id", todoTaskPojo.getId())
                .update("is_delete", 1)
                .doUpdate(TodoTaskPojo.class);



    }

    @Override
    public void skipApproval(RejectTodoRequest request) {
        TodoTaskPojo todoTaskPojo = bd.getBusinessDatabase().eq("id", request.getTodoId())
                .doQueryFirst(TodoTaskPojo.class);

        if (ObjectUtils.isEmpty(todoTaskPojo)) {
            throw new CommonException("待办任务不存在");
        }

        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", todoTaskPojo.getModelId())
                .doQueryFirst(DataEntryEngineModelPojo.class);

        if (ObjectUtils.isEmpty(model)) {
            throw new CommonException("机型不存在，请检查");
        }

        List<String> currentProcessedFillerIds = new ArrayList<>();


        // Filler path: only the parameters this filler holds on the model's current version are
        // marked passed.
        if (ObjectUtils.isNotEmpty(request.getFillerId()) &&
                ObjectUtils.isEmpty(request.getResponsiblePersonId())
        ) {
            bd.getBusinessDatabase()
                    .eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .eq("filled_by", request.getFillerId())
                    .update("version_status", ParamValueVersionEnum.PASSED.getCode())
                    .doUpdate(EngineParamDetailPojo.class);

            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("created_by_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数填写人任务")
                    .update("current_node", "已完成")
                    .update("current_processor", null)
                    .doUpdate(InitiatedTaskPojo.class);
            // The completed row is matched by owner, the same person matched as creator on the
            // initiated row just above.
            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("owner_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数填写人任务")
                    .update("current_node", "已完成")
                    .update("current_processor", null)
                    .doUpdate(CompletedTaskPojo.class);
        } else if (ObjectUtils.isNotEmpty(request.getFillerId()) ||
                ObjectUtils.isEmpty(request.getResponsiblePersonId())
        ) {
            // Reached when both ids are set or neither is set, before any update.
            throw new CommonException("参数错误");
        } else {
            // Responsible path: marks as passed every current-version parameter assigned to this
            // responsible person.
            bd.getBusinessDatabase()
                    .eq("engine_model_id", model.getId())
                    .eq("major_version", model.getVersionNumber())
                    .eq("responsible_person_id", request.getResponsiblePersonId())
                    .update("version_status", ParamValueVersionEnum.PASSED.getCode())
                    .doUpdate(EngineParamDetailPojo.class);

            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("created_by_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                    .update("current_node", "已完成")
                    .update("current_processor", null)
                    .doUpdate(InitiatedTaskPojo.class);
            bd.getBusinessDatabase()
                    .eq("model_id", model.getId())  // 模型ID
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("owner_id", todoTaskPojo.getCreatedById())
                    .eq("process_title", model.getModelName() + "-分发参数责任人任务")
                    .update("current_node", "已完成")
                    .update("current_processor", null)
                    .doUpdate(CompletedTaskPojo.class);

        }
        //删除自己
        bd.getBusinessDatabase().eq("id", request.getTodoId())
                .update("is_delete", 1).doUpdate(TodoTaskPojo.class);


    }
}
