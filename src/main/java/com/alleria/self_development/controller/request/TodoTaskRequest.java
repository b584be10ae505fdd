package com.alleria.self_development.controller.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class TodoTaskRequest implements Serializable {
    private String id;

    private String documentNo;

    private String processTitle;

    private String currentNode;

    private String statusCode;

    private String modelName;

    private String dataType;

    private Integer versionNumber;

    private String createdById;

    private String personId;

    private Integer isFinished;

    /**
     * Primitive page and size default to 0 when absent, unlike the nullable Integer fields.
     */
    private int page;

    private int size;

}
