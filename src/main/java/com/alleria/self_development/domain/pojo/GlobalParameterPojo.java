/*
 * Maps one row of the yfsjglpt_model_global_parameter table, where a parameter is named by
 * subsystem, type and part. Each of the four columns has an Excel header.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("yfsjglpt_model_global_parameter")
public class GlobalParameterPojo extends MpaasBasePojo {
    @RowID(sequence = "global_parameter_s", type = RowIDType.UUID)
    private String id;

    @ExcelProperty("子系统")
    private String subsystemName;

    @ExcelProperty("类型")
    private String parameterType;

    @ExcelProperty("零部件名称")
    private String partsName;

    @ExcelProperty("参数名称")
    private String parameterName;
}
