/*
 * Maps one row of the yfsjglpt_model_approval_record table. A record links to its flow only
 * through the flowId string, with no object reference.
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
import lombok.NoArgsConstructor;

/**
 * @description: 审批记录pojo
 **/

@Table(value = "yfsjglpt_model_approval_record")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ApprovalRecordPojo extends MpaasBasePojo {

    @RowID(sequence = "approval_record_s", type = RowIDType.UUID)
    private String id;

    private String flowId;

    private String node;

    private String userId;

    private String opinion;

    private String result;

    /**
     * Written to JSON as yyyy-MM-dd HH:mm:ss text in GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp approvalTime;

    private Integer approvalLevel;

    public ApprovalRecordPojo(String flowId, String node, String userId, String opinion, String result, Timestamp approvalTime, Integer approvalLevel) {
        this.flowId = flowId;
        this.node = node;
        this.userId = userId;
        this.opinion = opinion;
        this.result = result;
        this.approvalTime = approvalTime;
        this.approvalLevel = approvalLevel;
    }
}
