/*
 * Maps one row of the completed_task table to a serializable object, with Lombok generating
 * accessors, equals, hashCode and toString; both date fields are written to JSON as text in a
 * fixed GMT+8 zone.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
@Table("completed_task")
public class CompletedTaskPojo implements Serializable {

    /**
     * RowIDType.UUID makes the key a generated UUID string rather than a number.
     */
    @RowID(sequence = "completed_task_s", type = RowIDType.UUID)
    private String id;
    private String documentNo;
    private String processTitle;
    private String currentNode;
    private String currentProcessor;
    private String statusCode;
    private String modelName;
    private String modelId;
    private String dataType;
    private Integer versionNumber;
    private String ownerId;
    private Integer isDelete;
    private String createdById;
    private String createdBy;
    /**
     * Jackson writes this in GMT+8, so an instant of 00:30 UTC appears as 08:30:00 on that same
     * day.
     */
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date creationDate;
    private String lastUpdatedBy;
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date lastUpdateDate;

}
