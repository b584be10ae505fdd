/*
 * Holds one approval step of a flow for display: who handled it, who still has it pending, the
 * opinions, the result, the level and the time.
 */
package com.alleria.self_development.domain.view;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;

@Data
public class FlowNode {
    private String node; //节点名
    private String todoUserName; //办理人的真名
    private String undoUserName; //待办人
    private List<String> opinions; //意见列表
    private String result; //审批结果
    private Integer nodeOrder; //第几级
    /**
     * Jackson writes this as text in this pattern, using the GMT+8 zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp approvalTime; //审批时间
}
