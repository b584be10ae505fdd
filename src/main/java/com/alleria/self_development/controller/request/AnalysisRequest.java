/*
 * Holds the user, engine model and part-path inputs for an analysis query; Lombok generates
 * accessors.
 */
package com.alleria.self_development.controller.request;

import java.util.List;

import lombok.Data;

@Data
public class AnalysisRequest {
    /**
     * 当前用户ID
     */
    private String userID;

    /**
     * 机型ID
     */
    private String engineModelID;

    /**
     * 子系统+零部件名称路径
     */
    private List<String> subsystemParts;
}
