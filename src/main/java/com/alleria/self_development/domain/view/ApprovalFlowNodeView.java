/*
 * Carries an approval flow's status, titles, creator, current node and FlowNode list; Lombok @Data
 * generates the accessors.
 */
package com.alleria.self_development.domain.view;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;

@Data
public class ApprovalFlowNodeView {
    private String explanation;
    private String flowStatus;
    private String progressTitle;
    private String contentName;
    private Integer templateVersion;
    private String createBy;
    /**
     * Jackson writes this as a year-month-day hours:minutes:seconds string in GMT+8 rather than as
     * epoch milliseconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp createTime;
    private String currentNode;
    private String processor;
    private List<FlowNode> flowNodes;
}
