/*
 * Declares YcTaskResult responses for the to-do, completed and initiated task lists, all built
 * from one YcGetTodoTaskRequest, plus single-record reads of each task kind by id.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.common.YcTaskResult;
import com.alleria.self_development.controller.request.YcGetTodoTaskRequest;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;

public interface YcTaskResultService {

    public YcTaskResult returnTodoTask(YcGetTodoTaskRequest ycGetTodoTaskRequest);

    public YcTaskResult returnCompleted(YcGetTodoTaskRequest ycGetTodoTaskRequest);

    public YcTaskResult returnInitiator(YcGetTodoTaskRequest ycGetTodoTaskRequest);

    public TodoTaskPojo getTodoById(String flowId);

    public InitiatedTaskPojo getInitiatorById(String flowId);

    public CompletedTaskPojo getCompletedById(String flowId);

}
