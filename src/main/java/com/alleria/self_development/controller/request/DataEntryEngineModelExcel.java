/*
 * Maps one row of an engine product model sheet for EasyExcel, and Lombok's @Data supplies its
 * accessors. Fields marked with @ExcelProperty are bound to columns by matching header text, so
 * changing a header string breaks the match for that column. Fields marked with @ExcelIgnore take
 * no part in reading or writing and hold only what code assigns. The production date stays a
 * String, with date cells formatted as yyyy-MM-dd.
 */
package com.alleria.self_development.controller.request;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;

import lombok.Data;

/**
 * 数据录入-发动机产品型号
 */
@Data
public class DataEntryEngineModelExcel {

    /**
     * 产品型号
     */
    @ExcelProperty("产品型号")
    private String modelName;

    /**
     * 产品型号(简称)
     */
    @ExcelIgnore
    private String modelNameSimple;

    /**
     * 状态代号/产品编号
     */
    @ExcelProperty("状态代号/产品编号")
    private String productNumber;

    /**
     * 板块
     */
    @ExcelProperty("板块")
    private String plate;

    /**
     * 平台
     */
    @ExcelProperty("平台")
    private String platform;

    /**
     * 细分市场
     */
    @ExcelProperty("细分市场")
    private String marketSegment;


    /**
     * 系列
     */
    @ExcelProperty("系列")
    private String series;

    /**
     * 项目名称
     */
    @ExcelProperty("项目名称")
    private String projectName;

    /**
     * 项目编号
     */
    @ExcelProperty("项目编号")
    private String projectNumber;

    /**
     * 品牌
     */
    @ExcelIgnore
    @ExcelProperty("品牌")
    private String brand;

    /**
     * 生产日期
     */
    @ExcelProperty("生产日期")
    @DateTimeFormat("yyyy-MM-dd")
    private String productionDate;

    /**
     * 厂家全称
     */
    @ExcelProperty("厂家全称")
    private String manufacturerName;

    /**
     * 厂家简称
     */
    @ExcelProperty("厂家简称")
    private String manufacturerAbbreviation;

    /**
     * 排放
     */
    @ExcelProperty("排放")
    private String emission;

    /**
     * 燃烧类型
     */
    @ExcelProperty("燃烧类型")
    private String burnType;

    /**
     * 排量
     */
    @ExcelProperty("排量")
    private String engineCapacity;


    /**
     * sheetName
     */
    @ExcelIgnore
    private String sheetName;

    /**
     * No column fills this Integer, so it stays null until code assigns it, and the same goes for
     * sheetName.
     */
    @ExcelIgnore
    private Integer rowIndex;


}
