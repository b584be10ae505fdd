package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.RejectTodoRequest;
import com.alleria.self_development.controller.request.TodoTaskRequest;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;

import java.util.List;

public interface TodoTaskService {

     PageResultDTO<InitiatedTaskPojo> selectByPage(TodoTaskRequest todoTaskRequest);


     /**
      * The to-do and completed pages take the same request type as selectByPage but return
      * different pojo types.
      */
     PageResultDTO<TodoTaskPojo> selectByresPersonTodoPage(TodoTaskRequest todoTaskRequest);

     PageResultDTO<CompletedTaskPojo> selectByresPersonCompletedPage(TodoTaskRequest todoTaskRequest);


    /**
     * Takes the DTO list and the acting user id and returns nothing, so failure can only surface
     * as an exception.
     */
    void createResPerson(List<EngineParamDetailDTO> engineParamDetailDTOS,String userId);

    void rejectTodo(RejectTodoRequest rejectTodoRequest);

    /**
     * Shares RejectTodoRequest with rejectTodo, so the same fields identify the task in both.
     */
    void skipApproval(RejectTodoRequest rejectTodoRequest);
}
