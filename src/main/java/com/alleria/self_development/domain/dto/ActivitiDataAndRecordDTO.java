/*
 * Holds one approval record: its status, title, model name, creator and creation time, current
 * node and processor, with the form rows, flow nodes and engine model nested inside.
 */
package com.alleria.self_development.domain.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.view.FlowNode;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ActivitiDataAndRecordDTO {

    /**
     * Kept as free text; nothing here limits approvalStatus to a fixed set of values.
     */
    private String approvalStatus;
    private String processTitle;

    private String modelName;

    private String createBy;
    /**
     * 任务创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
    private Date createTime;
    /**
     * 审批当前节点
     */
    private String currentNode;

    /**
     * 处理人
     */
    private String processor;

    /**
     * 审批表单
     */
    private List<ActivitiDataDTO> activitiDataDTOS;



    /**
     * 审批流程节点
     */
    private List<FlowNode> flowNodes;

    /**
     * 引擎型号
     */
    private DataEntryEngineModelPojo model;
    

}
