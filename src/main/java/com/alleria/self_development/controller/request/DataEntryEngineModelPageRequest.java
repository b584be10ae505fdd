/*
 * Carries the filter fields and paging values for a paged engine-model query, bound from request
 * parameters. Lombok @Data generates the getters and setters that the binder uses. Spring's
 * @DateTimeFormat parses productionDate from a yyyy-MM-dd string, so a value such as 2023-5-7T00
 * fails binding.
 */
package com.alleria.self_development.controller.request;

import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 模型分页查询条件
 */
@Data
public class DataEntryEngineModelPageRequest {
    /**
     * 用户ID
     */
    private String loginUserId;

    /**
     * 型号名称
     */
    private String modelName;

    /**
     * 产品编号
     */
    private String productNumber;

    private String plate;

    /**
     * 平台
     */
    private String platform;

    /**
     * 系列
     */
    private String series;

    /**
     * 市场细分
     */
    private String marketSegment;

    /**
     * 项目名称
     */
    private String projectName;

    /**
     * 项目编号
     */
    private String projectNumber;


    /**
     * 品牌
     */
    private String brand;

    /**
     * 排放
     */
    private String emission;

    /**
     * 燃烧类型
     */
    private String burnType;

    /**
     * 排量
     */
    private String engineCapacity;

    /**
     * 部门
     */
    private String department;

    /**
     * 负责人
     */
    private String resPerson;

    /**
     * 分发状态
     */
    private String distributeStatus;

    private String ycOrOth;

    /**
     * 型号名称（简称）
     */
    private String modelNameSimple;

    /**
     * 厂家名称
     */
    private String manufacturerName;

    /**
     * 厂家缩写
     */
    private String manufacturerAbbreviation;

    /**
     * 生产日期
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date productionDate;

    /**
     * Page and size are primitive ints, so when a request omits them they stay at 0 rather than
     * null. Callers cannot tell a missing value from an explicit 0.
     */
    private int page;
    private int size;
}
