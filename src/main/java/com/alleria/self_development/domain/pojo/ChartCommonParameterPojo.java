/*
 * Maps one chart configuration row. xAxis and yAxis are each stored as a single string, while
 * yAxisParameters carries the y-axis values as a list outside the table.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.Column;
import com.definesys.mpaas.query.annotation.ColumnType;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图表公共参数配置表，保存图表基础信息和yAxis内容
 */
@Table(value = "yfsjglpt_model_chart_common_parameter")
@Data
@EqualsAndHashCode(callSuper = true)
public class ChartCommonParameterPojo extends MpaasBasePojo {

    @RowID(sequence = "yfsjglpt_model_chart_common_parameter_s", type = RowIDType.UUID)
    private String id;

    @Column(value = "title")
    private String title;

    @Column(value = "chart_type")
    private String chartType;

    @Column(value = "x_axis")
    private String xAxis;

    @Column(value = "y_axis")
    private String yAxis;

    /**
     * A plain string column; no link to another table is declared here.
     */
    @Column(value = "common_id")
    private String commonId;


    /**
     * JAVA临时变量，yAxis参数列表
     */
    @Column(type = ColumnType.JAVA)
    private List<String> yAxisParameters;


}
