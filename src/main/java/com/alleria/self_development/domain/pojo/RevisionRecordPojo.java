/*
 * Holds one model version revision record as a Lombok bean mapped to the
 * yfsjglpt_model_revision_record table. The mpaas base class supplies shared persistence fields,
 * and equals/hashCode include them because callSuper is true. Callers either build an empty
 * instance and fill it through setters, or pass every field except id to the full constructor.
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
import lombok.ToString;

/**
 * <p>
 * 模型版本修改记录
 * </p>
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
@Table(value = "yfsjglpt_model_revision_record")
public class RevisionRecordPojo extends MpaasBasePojo {

    /**
     * Row key of UUID type tied to sequence revision_record_s; the constructor never sets it, so
     * it stays null until assigned elsewhere.
     */
    @RowID(sequence = "revision_record_s", type = RowIDType.UUID)
    private String id;

    private String templateName;

    private Integer version;

    private String parameterNumber;

    private String modifyDetails;

    private String templateId;

    private String preTemplateId;

    /**
     * Written to JSON as yyyy-MM-dd HH:mm:ss in GMT+8 wall-clock time, whatever the server zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp createTime;

    private String parameterId;

    //这一条记录总共返回多少字段
    private Integer returnNum;

    public RevisionRecordPojo(String templateName, Integer version, String parameterNumber, String modifyDetails, String templateId, String preTemplateId,
                              Timestamp createTime, String parameterId, Integer returnNum) {
        this.templateName = templateName;
        this.version = version;
        this.parameterNumber = parameterNumber;
        this.modifyDetails = modifyDetails;
        this.templateId = templateId;
        this.preTemplateId = preTemplateId;
        this.createTime = createTime;
        this.parameterId = parameterId;
        this.returnNum = returnNum;
    }
}
