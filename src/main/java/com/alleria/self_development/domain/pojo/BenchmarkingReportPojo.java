/*
 * Maps one row of the benchmarking report table: vehicle and project fields, the uploaded file's
 * path and name, a status and a delete flag. The named getReportById query selects every column of
 * the report whose id equals the reportId parameter.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 对标报告pojo
 */
@SQLQuery({
        @SQL(view = "getReportById", sql = "SELECT r.* FROM yfsjglpt_model_benchmarking_report r WHERE r.id = #reportId")
})
@Table("yfsjglpt_model_benchmarking_report")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BenchmarkingReportPojo extends MpaasBasePojo {

    @RowID(sequence = "benchmarking_report_s", type = RowIDType.UUID)
    private String id;
    private String title;
    private String manufacturerName;
    private String modelName;
    private String module;
    private String manufacturerAbbreviation;
    private String modelAbbreviation;
    private String productNumber;
    private String plate;
    private String platform;
    private String series;
    private String marketSegment;
    private String projectName;
    private String projectNumber;
    private String subsystem;
    private String partsName;
    private String filePath;
    private String fileName;
    // Serialized to JSON as a yyyy-MM-dd HH:mm:ss string in the GMT+8 zone, not in the server's
    // default zone.
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp uploadTime;
    /**
     * DRAFT / APPROVING / COMPLETE
     */
    private String status;
    private String createBy;
    private Integer isDelete;
    private Integer returnNum;
}
