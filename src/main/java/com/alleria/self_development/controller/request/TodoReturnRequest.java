/*
 * Four string IDs and step data; Lombok's @Data generates the accessors.
 */
package com.alleria.self_development.controller.request;

import lombok.Data;

@Data
public class TodoReturnRequest {
    private String userID;
    private String steps;
    private String todoTaskId;
    private String modelID;
}
