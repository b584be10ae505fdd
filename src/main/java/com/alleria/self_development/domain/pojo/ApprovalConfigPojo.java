package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 审批流程配置表
 *
 */
@Data
@Table("approval_config")
public class ApprovalConfigPojo implements Serializable {

    /**
     * 审批流程配置id
     */
    @RowID(sequence = "approval_config_s", type = RowIDType.UUID)
    private String id;

    /**
     * 审批流程id
     */
    private String approvalId;

    /**
     * 审批节点名称
     */
    private String nodeName;

    /**
     * 审批人
     */
    private String assignees;

    /**
     * 节点顺序
     */
    private Integer nodeOrder;

    /**
     * 创建人
     */
    private String createdBy;

    /**
     * 创建时间
     */
    private Date creationDate;

    /**
     * 更新人
     */
    private String lastUpdatedBy;

    /**
     * 更新时间
     */
    private Date lastUpdateDate;
}
