/*
 * Maps one row of yfsjglpt_model_parameter to a Java object that also serves as an EasyExcel row
 * for import and export. The named SQL views link parameters to templates through the
 * yfsjglpt_model_parameter_and_template join table. The two calculated fields are filled only by
 * views that return matching column aliases. getFieldDescriptions supplies one hint string per
 * Excel column, matched to the columns by position.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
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

@Data
@Table("yfsjglpt_model_parameter")
@SQLQuery({
        // Every version of each COMPLETE template is joined here, not just the latest. A parameter
        // linked to two such templates therefore comes back twice. A COMPLETE template with no
        // linked parameters yields one row whose parameter columns are all null. The next view
        // applies the same joins plus a fixed parameter_source value. The by-template views filter
        // on tap.template_id, so despite their LEFT JOIN they return only linked parameters. The
        // getAllSubsystem views keep only the MAX(version) row per template_name among COMPLETE
        // templates.
        @SQL(view = "selectAllParameters", sql = "SELECT p.* " +
                "FROM yfsjglpt_model_template t " +
                "LEFT JOIN yfsjglpt_model_parameter_and_template pat ON t.id = pat.template_id " +
                "LEFT JOIN yfsjglpt_model_parameter p ON pat.parameter_id = p.id " +
                "WHERE t.status = 'COMPLETE'"),

        @SQL(view = "selectTcParameter", sql = "SELECT p.* " +
                "FROM yfsjglpt_model_template t " +
                "LEFT JOIN yfsjglpt_model_parameter_and_template pat ON t.id = pat.template_id " +
                "LEFT JOIN yfsjglpt_model_parameter p ON pat.parameter_id = p.id " +
                "WHERE t.status = 'COMPLETE' AND p.parameter_source = '数据平台手工录入'"),

        @SQL(view = "selectParametersByTIdAndCreateBy", sql = "select p.* from yfsjglpt_model_parameter p left join yfsjglpt_model_parameter_and_template tap on p.id = tap.parameter_id where tap.template_id = #templateId and p.created_by = #createdBy order by p.parameter_number"),

        @SQL(view = "selectParametersByTId", sql = "select p.* from yfsjglpt_model_parameter p left join yfsjglpt_model_parameter_and_template tap on p.id = tap.parameter_id where tap.template_id = #templateId order by p.parameter_number"),

        @SQL(view = "getAllSubsystemAndPara", sql = "SELECT " +
                "    DISTINCT mp.subsystem_name, " +
                "    mp.parameter_name, " +
                "    mp.id, " +
                "    mp.parameter_type, " +
                "    mp.parts_name, " +
                "    mt.order_num " +
                "FROM yfsjglpt_model_parameter mp " +
                "INNER JOIN yfsjglpt_model_parameter_and_template mpat ON mp.id = mpat.parameter_id " +
                "INNER JOIN yfsjglpt_model_template mt ON mpat.template_id = mt.id " +
                "INNER JOIN ( " +
                "    SELECT template_name, MAX(version) AS max_version " +
                "    FROM yfsjglpt_model_template " +
                "    WHERE status = 'COMPLETE' " +
                "    GROUP BY template_name " +
                ") latest ON mt.template_name = latest.template_name AND mt.version = latest.max_version " +
                "WHERE mt.status = 'COMPLETE' " +
                "ORDER BY mt.order_num"),

        @SQL(view = "getAllSubsystem", sql = "SELECT " +
                "DISTINCT mp.subsystem_name " +
                "FROM yfsjglpt_model_parameter mp " +
                "INNER JOIN yfsjglpt_model_parameter_and_template mpat ON mp.id = mpat.parameter_id " +
                "INNER JOIN yfsjglpt_model_template mt ON mpat.template_id = mt.id " +
                "INNER JOIN ( " +
                "    SELECT template_name, MAX(version) AS max_version " +
                "    FROM yfsjglpt_model_template " +
                "    WHERE status = 'COMPLETE' " +
                "    GROUP BY template_name " +
                ") latest ON mt.template_name = latest.template_name AND mt.version = latest.max_version " +
                "WHERE mt.status = 'COMPLETE' " +
                "ORDER BY mp.subsystem_name"),

        @SQL(view = "selectParametersByTemplateId", sql = "select p.* from yfsjglpt_model_parameter p left join yfsjglpt_model_parameter_and_template tap on p.id = tap.parameter_id where p.id in (#parameterIds) and tap.template_id = #templateId"),

        @SQL(view = "selectMaxNumber", sql = "SELECT max(parameter_number) AS max_number FROM yfsjglpt_model_parameter p LEFT JOIN yfsjglpt_model_parameter_and_template tap ON p.id = tap.parameter_id WHERE tap.template_id = #templateId"),
})

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ParameterPojo extends MpaasBasePojo{
    // On insert the framework generates this key as a UUID, as set by RowIDType.UUID.
    @RowID(sequence = "parameter_s", type = RowIDType.UUID)
    private String id;

    // This is a String, so selectMaxNumber's MAX and the views' ORDER BY parameter_number compare
    // it as the database compares this column's stored type.
    @ExcelProperty("序号")
    @ColumnWidth(15)
    private String parameterNumber;

    // Each @ExcelProperty gives the sheet header text and @ColumnWidth sets the column width. The
    // Excel fields are declared in the same order as the getFieldDescriptions entries.
    @ExcelProperty("子系统")
    @ColumnWidth(20)
    private String subsystemName;

    @ExcelProperty("类型")
    @ColumnWidth(20)
    private String parameterType;

    @ExcelProperty("零部件名称")
    @ColumnWidth(20)
    private String partsName;

    @ExcelProperty("参数名称")
    @ColumnWidth(20)
    private String parameterName;

    @ExcelProperty("单位")
    @ColumnWidth(15)
    private String unit;

    // This is stored as text rather than a boolean. The constructor below does not set it, so rows
    // built that way leave it null.
    @ExcelProperty("参数值类型")
    @ColumnWidth(15)
    private String isNumber;

    // Only one fixed value of this field is matched by the selectTcParameter view.
    @ExcelProperty("参数计划来源")
    @ColumnWidth(20)
    private String parameterSource;

    // The expected format for formulas is described in the matching entry of getFieldDescriptions.
    @ExcelProperty("当前可适用的分类属性表编号（需要修订）或公式")
    @ColumnWidth(30)
    private String numberOrFormula;

    @ExcelProperty("填写部门")
    @ColumnWidth(20)
    private String department;

    @ExcelProperty("备注")
    @ColumnWidth(30)
    private String remarks;

    // This is excluded from Excel. It is the value matched by #createdBy in
    // selectParametersByTIdAndCreateBy.
    @ExcelIgnore
    private String createdBy;

    // CALCULATE marks this as a result-only column, not one of the table's columns. Of the views
    // shown, only getAllSubsystemAndPara returns it, as mt.order_num.
    @ExcelIgnore
    @Column(type = ColumnType.CALCULATE)
    private Integer orderNum;

    // This is read from the max_number alias of selectMaxNumber. It is null when the template has
    // no linked parameters, because MAX over no rows gives NULL.
    @ExcelIgnore
    @Column(value = "max_number", type = ColumnType.CALCULATE)
    private Integer maxNumber;

    // This sets the ten Excel text fields other than isNumber. The id, createdBy and calculated
    // fields stay null until set elsewhere.
    public ParameterPojo(String parameterNumber, String subsystemName, String parameterType, String partsName, String parameterName, String unit, String parameterSource, String numberOrFormula, String department, String remarks) {
        this.parameterNumber = parameterNumber;
        this.subsystemName = subsystemName;
        this.parameterType = parameterType;
        this.partsName = partsName;
        this.parameterName = parameterName;
        this.unit = unit;
        this.parameterSource = parameterSource;
        this.numberOrFormula = numberOrFormula;
        this.department = department;
        this.remarks = remarks;
    }

    // This returns a new array of eleven hints on each call, one per Excel column from
    // parameterNumber to remarks, in field order. Any column that is added or moved needs its hint
    // moved to the same position.
    public static String[] getFieldDescriptions() {
        return new String[]{
                "非必填",  // parameterNumber
                "必填",   // subsystemName
                "必填",   // parameterType
                "非必填", // partsName
                "必填",   // parameterName
                "非必填", // unit
                "非必填，用于标明参数值是否为数值，如需填写，填入数值或非数值，不填入默认非数值类型", // isNumber
                "必填，并且为下列之一：数据平台手工录入、TC分类表、公式计算", // parameterSource
                "非必填，如果参数来源为'公式计算'则必填。填写规范：参数名可以是中文、数字、大小写字母、中文括号 `（）`必须以中文开头，不能包含运算符和英文括号；参数名也可以是数字；支持圆周率，必须是小写的`π`，不支持`Π`；负号 `-` 可作为操作数前缀。公式示例：π*(直径（内径）/2)*(直径（内径）/2)", // numberOrFormula
                "非必填，如果参数来源为'数据平台手工录入'则必填；部门必须为研发总院的部门，如‘研发部’", // department
                "非必填" // remarks
        };
    }
}
