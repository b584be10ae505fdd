/*
 * Maps rows of yfsjglpt_analysis_common_parameters, which hold the vehicle scope tied to a common
 * parameter through commonId, and declares the queryCommon view that returns those rows with the
 * parameter's name.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.Column;
import com.definesys.mpaas.query.annotation.ColumnType;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * queryCommon starts from the common parameter table, filtered by common_type 2 and a creator
 * bound to #userId, and left-joins the scope rows, so a parameter with no scope row still yields
 * one row where only common_name is filled.
 */
@SQLQuery({
        /*
          公共参数字段详情
         */
@SQL(view = "queryCommon",sql = "select cp.*, c.common_name from yfsjglpt_common_parameter c left join yfsjglpt_analysis_common_parameters cp on c.id = cp.common_id where c.common_type = 2 and c.create_by = #userId")
})
@Table("yfsjglpt_analysis_common_parameters")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class AnalysisCommonParametersPojo extends MpaasBasePojo {

    @RowID(sequence = "analysis_common_parameters_s", type = RowIDType.UUID)
    private String id; // 主键
    private String modelName; // 车型名称
    private String plate;
    private String platform; // 平台
    private String series; // 车系
    private String projectName; // 项目名称
    private String projectNumber; // 项目编码
    private String emission; // 排放阶段
    private Long displacementMin;  // 排量下限
    private Long displacementMax;  // 排量上限
    private String combustionType; // 燃烧方式
    private String commonId; // 公共参数 id
    // CALCULATE marks commonName as filled from the join in queryCommon rather than read from this
    // table's own columns.
    @Column(type = ColumnType.CALCULATE)
    private String commonName; // 查询计算字段：公共参数名称
}
