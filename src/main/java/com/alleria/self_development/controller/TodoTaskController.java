package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.request.RejectTodoRequest;
import com.alleria.self_development.controller.request.TodoTaskRequest;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.service.TodoTaskService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/todoTaskPojo")
public class TodoTaskController {
    @Resource
    private TodoTaskService todoTaskService;

    /**
     * 功能描述：自主研发页面查询该用户创建的只读
     *
     * @param todoTaskRequest 入参
     * @return 分页结果
     */
    @PostMapping("/selectByPageByCreate")
    public Response selectByPageByCreate(@RequestBody TodoTaskRequest todoTaskRequest) {

        // All three paged queries take the same request type. Only the service method called
        // decides whether initiated, pending or completed tasks come back.
        PageResultDTO<InitiatedTaskPojo> page = todoTaskService.selectByPage(todoTaskRequest);
        return Response.ok().data(page);
    }

    /**
     * 功能描述：流程待办
     *
     * @param todoTaskRequest 入参
     * @return 分页结果
     */
    @PostMapping("/selectByresPersonTodoPage")
    public Response selectByresPersonTodoPage(@RequestBody TodoTaskRequest todoTaskRequest) {

        PageResultDTO<TodoTaskPojo> todoTaskPojos = todoTaskService.selectByresPersonTodoPage(todoTaskRequest);
        return Response.ok().data(todoTaskPojos);
    }

    /**
     * 功能描述：任务中心流程已办
     *
     * @param todoTaskRequest 入参
     * @return 分页结果
     */
    @PostMapping("/selectByresPersonCompletedPage")
    public Response selectByresPersonCompletedPage(@RequestBody TodoTaskRequest todoTaskRequest) {

        PageResultDTO<CompletedTaskPojo> completedTasks = todoTaskService.selectByresPersonCompletedPage(todoTaskRequest);
        return Response.ok().data(completedTasks);
    }

    /**
     * 功能描述：表单提交
     *
     * @param paramDetailPojos 流程引擎入参
     * @return 新增结果
     */
    @PostMapping("/createResPerson")
    public Response createResPerson(@RequestBody List<EngineParamDetailDTO> paramDetailPojos, @RequestParam String userID) {
        // The engine parameter list comes from the body, while the user id is a required query
        // parameter named userID. A successful reply carries no data, only the ok status.
        todoTaskService.createResPerson(paramDetailPojos, userID);
        return Response.ok();
    }

    /**
     * 功能描述：驳回待办
     *
     * @param request 请求参数
     * @return 返回结果
     */
    @PostMapping("/rejectTodo")
    public Response rejectTodo(@RequestBody RejectTodoRequest request) {
        todoTaskService.rejectTodo(request);
        return Response.ok();
    }

    /**
     * 功能描述：跳过审批
     *
     * @param todoTaskRequest 入参
     * @return 更新结果
     */
    @PostMapping("/skipApproval")
    public Response skipApproval(@RequestBody RejectTodoRequest request) {
        // Uses the same request type as rejection, so callers send the same fields to skip an
        // approval as to reject a task.
        todoTaskService.skipApproval(request);
        return Response.ok();
    }
}
