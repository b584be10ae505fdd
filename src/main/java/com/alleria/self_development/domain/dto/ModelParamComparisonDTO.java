/*
 * Describes one row of an EasyExcel sheet: each index pins a field to a fixed column, and
 * ColumnWidth sets that column's width.
 */
package com.alleria.self_development.domain.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

@Data
public class ModelParamComparisonDTO {

    @ExcelProperty(value = "子系统",index = 0)
    @ColumnWidth(20)
    private String subsystemName;

    @ExcelProperty(value = "零部件",index = 1)
    @ColumnWidth(20)
    private String partsName;

    @ExcelProperty(value = "参数",index = 2)
    @ColumnWidth(25)
    private String parameterName;

}
