/*
 * Maps one version of a parameter template, where several rows can share a templateName and differ
 * only in version. getLatestTemplate joins each row to the highest version of its name, and
 * getNewTemplate keeps the rows whose version equals that maximum through a correlated subquery.
 * Both therefore give one row per name, or more than one if two rows tie on the top version. The
 * full constructor fills every field except id, which stays null.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.Column;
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
 * 参数模板pojo
 */
@SQLQuery({
        /*
          每个模板名称的最新版本
         */
        @SQL(view = "getLatestTemplate", sql = "SELECT t.* FROM yfsjglpt_model_template t " +
                "INNER JOIN (SELECT template_name, MAX(version) AS max_version FROM yfsjglpt_model_template GROUP BY template_name) latest " +
                "ON t.template_name = latest.template_name AND t.version = latest.max_version"),
        /*
          模板名称的最高版本
         */
        @SQL(view = "getNewTemplate", sql = "SELECT t.* FROM yfsjglpt_model_template t " +
                "WHERE t.version = (SELECT MAX(m.version) FROM yfsjglpt_model_template m WHERE m.template_name = t.template_name)")
})
@Table("yfsjglpt_model_template")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TemplatePojo extends MpaasBasePojo {

    @RowID(sequence = "template_s", type = RowIDType.UUID)
    private String id;

    private String templateName;

    // Both named queries compare this within one templateName; a name whose versions are all null
    // has no row in either result, because MAX ignores nulls and an equality test against null
    // never holds.
    private Integer version;

    private String status;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp createdTime;

    @Column(value = "published_time")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp publishedTime;

    private String createBy;

    private Long orderNum;

    private Integer returnNum;

    // Builds a row ready to insert, with every column set except id.
    public TemplatePojo(String templateName, Integer version, String status, Timestamp createdTime, Timestamp publishedTime,
                        String createBy, Long orderNum, Integer returnNum) {
        this.templateName = templateName;
        this.version = version;
        this.status = status;
        this.createdTime = createdTime;
        this.publishedTime = publishedTime;
        this.createBy = createBy;
        this.orderNum = orderNum;
        this.returnNum = returnNum;
    }
}
