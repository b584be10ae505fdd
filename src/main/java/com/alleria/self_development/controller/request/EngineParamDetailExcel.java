/*
 * Maps one row of an engine parameter detail sheet for EasyExcel: the six fields with
 * @ExcelProperty bind to columns by header text, while the @ExcelIgnore fields are skipped on read
 * and write and only hold values set in code. Lombok @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.alleria.self_development.controller.request;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 用于Excel导入导出的发动机参数明细表实体类
 */
@Data
public class EngineParamDetailExcel {

    /** 数据表ID */
    @ExcelProperty("ID")
    private String id;

    /** 子系统名称 */
    @ExcelProperty("子系统")
    private String subsystemName;

    /** 类型 */
    @ExcelProperty("类型")
    private String parameterType;

    /** 零部件名称 */
    @ExcelProperty("零部件名称")
    private String partsName;

    /** 参数名称 */
    @ExcelProperty("参数名称")
    private String parameterName;

    /** 参数值 */
    @ExcelProperty("参数值")
    private String parameterValue;

    /** 单位 - 忽略Excel导入导出 */
    @ExcelIgnore
    private String unit;

    /** 参数来源 - 忽略Excel导入导出 */
    @ExcelIgnore
    private String parameterSource;

    /** 填写部门 - 忽略Excel导入导出 */
    @ExcelIgnore
    private String department;

    /** 填写人 - 忽略Excel导入导出 */
    @ExcelIgnore
    private String filledBy;

    // 以下字段为工作表和行号信息
    @ExcelIgnore
    private String sheetName;

    /**
     * Not filled from any cell, so a row number here, like the sheet name, exists only if set by
     * code.
     */
    @ExcelIgnore
    private Integer rowIndex;
}
