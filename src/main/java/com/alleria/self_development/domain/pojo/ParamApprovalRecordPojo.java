/*
 * Holds one row of the param_approval_record table: an approval node's name, assignee, operator,
 * operate time and comment, tied to an approval by approvalId and carrying numeric nodeOrder and
 * approvalLevel. Lombok supplies the accessors and a no-argument constructor, and a nine-argument
 * constructor fills the business fields in one call.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Table("param_approval_record")
public class ParamApprovalRecordPojo implements Serializable {

    @RowID(sequence = "param_approval_record_s", type = RowIDType.UUID)
    private String id;

    private String approvalId;

    private String nodeName;

    private String assignee;

    private String operator;

    private Date operateTime;

    private String approvalComment;

    /**
     * Integer rather than int, so a missing order stays null instead of becoming 0.
     */
    private Integer nodeOrder;

    private String createdBy;

    private Date creationDate;

    private String lastUpdatedBy;

    private Date lastUpdateDate;

    private Integer approvalLevel;

    /**
     * Leaves id, createdBy, lastUpdatedBy and lastUpdateDate null; creationDate is the only audit
     * field it sets, so callers set the others separately when needed.
     */
    public ParamApprovalRecordPojo(String approvalId, String nodeName, String assignee,
                                   String operator, Date operateTime, String approvalComment,
                                   Integer nodeOrder, Date creationDate, Integer approvalLevel) {
        this.approvalId = approvalId;
        this.nodeName = nodeName;
        this.assignee = assignee;
        this.operator = operator;
        this.operateTime = operateTime;
        this.approvalComment = approvalComment;
        this.nodeOrder = nodeOrder;
        this.creationDate = creationDate;
        this.approvalLevel = approvalLevel;
    }
}
