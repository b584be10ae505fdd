/*
 * Maps a row linking a common parameter set to one parameter, and declares named SQL views that
 * join each link to that parameter's name, type, subsystem and part. getCommonAndGlobalParameters
 * reads the global parameter table for links with is_global 1. getCommonAndParameters reads the
 * ordinary parameter table for links with is_global 0. Both views take a list of common ids bound
 * to #ids.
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

/**
 * getCommonById ignores is_global and always joins the ordinary parameter table, for every common
 * set whose create_by equals #userId. Equality also compares the inherited base fields.
 */
@Data
@SQLQuery(value = {
        @SQL(view = "getCommonAndGlobalParameters", sql = "SELECT ymcp.*, ymgp.parameter_name as 'parameterName', ymgp.parameter_type as 'parameterType', ymgp.subsystem_name as 'subsystemName', ymgp.parts_name as 'partsName' FROM yfsjglpt_model_common_parameters ymcp LEFT JOIN yfsjglpt_model_global_parameter ymgp ON ymcp.parameter_id = ymgp.id WHERE ymcp.common_id IN (#ids) AND ymcp.is_global = 1"),
        @SQL(view = "getCommonAndParameters", sql = "SELECT ymcp.*, ymp.parameter_name as 'parameterName', ymp.parameter_type as 'parameterType', ymp.subsystem_name as 'subsystemName', ymp.parts_name as 'partsName' FROM yfsjglpt_model_common_parameters ymcp LEFT JOIN yfsjglpt_model_parameter ymp ON ymcp.parameter_id = ymp.id WHERE ymcp.common_id IN (#ids) AND ymcp.is_global = 0"),
        @SQL(view = "getCommonById", sql = "SELECT ymcp.*, ymp.parameter_name as 'parameterName', ymp.parameter_type as 'parameterType', ymp.subsystem_name as 'subsystemName', ymp.parts_name as 'partsName' FROM yfsjglpt_model_common_parameters ymcp LEFT JOIN yfsjglpt_model_parameter ymp ON ymcp.parameter_id = ymp.id WHERE ymcp.common_id IN (SELECT id FROM yfsjglpt_common_parameter WHERE create_by = #userId)")
})
@Table("yfsjglpt_model_common_parameters")
@EqualsAndHashCode(callSuper = true)
public class ModelCommonParametersPojo extends MpaasBasePojo {
    @RowID(sequence = "model_common_parameters_s", type = RowIDType.UUID)
    private String id;

    private String parameterId;

    private String commonId;

    // Tells which table parameterId points into, as the views' WHERE clauses show: 1 for the
    // global parameter table, 0 for the ordinary one.
    private Integer isGlobal;


    // These four fields are filled from the views' column aliases out of the joined parameter
    // table, so they are marked CALCULATE rather than plain table columns.
    @Column(type = ColumnType.CALCULATE)
    private String parameterName;
    @Column(type = ColumnType.CALCULATE)
    private String parameterType;
    @Column(type = ColumnType.CALCULATE)
    private String subsystemName;
    @Column(type = ColumnType.CALCULATE)
    private String partsName;
}
