/*
 * To-do query for a user, with the page, page size and creation date range all carried as strings.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class YcGetTodoTaskRequest {
    private String username;

    private String page;

    private String pageSize;

    private String createDateStart;

    private String createDateEnd;
}
