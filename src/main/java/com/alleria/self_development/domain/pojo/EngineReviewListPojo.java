/*
 * Holds one row of the engine_review_list table for a review process. Lombok generates its
 * getters, setters, equals, hashCode and toString. The row id comes from the RowID annotation, and
 * both date fields are written to JSON as formatted text.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
@Table("engine_review_list")
public class EngineReviewListPojo implements Serializable {
    /**
     * The key is produced according to RowIDType.UUID; the sequence name is supplied together with
     * that type.
     */
    @RowID(sequence = "engine_review_list_s", type = RowIDType.UUID)
    private String id;
    private String processTopic;
    /**
     * This is the only field here given an explicit Excel column header.
     */
    @ExcelProperty("本品或竞品")
    private String ycOrOth;
    private String modelId;
    private String modelName;
    private Integer statusCode;
    private String subsystemName;
    private String applicant;
    private String statusDescription;
    private String approverPersons;
    private String nodeName;
    private String reviewComment;
    private String createdBy;
    private Integer objectVersionNumber;


    // 日期类型序列化为字符串，返回给前端使用
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date creationDate;
    private String lastUpdatedBy;
    /**
     * Same pattern and GMT+8 zone as creationDate, so both timestamps reach the front end in one
     * format.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date lastUpdateDate;
    private Integer returnNum; //退回次数
    private Integer preNode; //上一个节点流程到达顺序
}
