/*
 * Identifies the to-do to reject, with its filler and responsible person ids.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class RejectTodoRequest {
    private String todoId;
    private String fillerId;
    private String responsiblePersonId;
}
