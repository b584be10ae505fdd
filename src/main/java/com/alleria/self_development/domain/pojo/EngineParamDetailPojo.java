/*
 * Maps one row of the engine_param_detail table onto a Lombok @Data bean, so getters, setters,
 * equals, hashCode and toString come from the annotation rather than from written code. Every
 * column is a nullable String, Integer or Date field, and no logic or validation lives here.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Data
@Table("engine_param_detail")
public class EngineParamDetailPojo {

    @RowID(sequence = "engine_param_detail_s", type = RowIDType.UUID)
    private String id;

    private String parameterId;
    private String engineModelId;
    private String subsystemName;
    private String parameterType;
    private String partsName;
    private String parameterName;
    private String parameterSource;
    private String parameterValue;
    private String responsiblePersonId;
    private Integer isDistributedRes;
    private String department;
    private String filledBy;
    private Integer isDistributedFilled;
    private String createdBy;
    private Integer majorVersion;
    private String minorVersion;
    private Integer versionStatus;
    private String approvalId;
    private String isDelete;
    private String beforeParamId;
    private String operation;
    private Date creationDate;
    private String lastUpdatedBy;
    private Date lastUpdateDate;


}
