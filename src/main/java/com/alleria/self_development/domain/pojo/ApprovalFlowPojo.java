/*
 * Maps one row of the yfsjglpt_model_approval_flow table to a Lombok data object. Its equals and
 * hashCode also include the MpaasBasePojo state. The fields only hold values, and no code here
 * changes them.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @description: 流程pojo
 **/
@Table(value = "yfsjglpt_model_approval_flow")
@Data
@EqualsAndHashCode(callSuper = true)
public class ApprovalFlowPojo extends MpaasBasePojo {

    /**
     * The row id uses the UUID type, so the key is a string rather than a number.
     */
    @RowID(sequence = "approval_flow_s", type = RowIDType.UUID)
    private String id;

    private String processTitle;

    private String templateId;

    private Integer currentNode;

    private String flowStatus;

    private Integer returnNum;

    private Integer preNode;

    private String createBy;

    /**
     * Serialized to JSON as yyyy-MM-dd HH:mm:ss text in GMT+8 rather than as epoch milliseconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp createdTime;

    private Integer flowType;

    private String explanation;

}
