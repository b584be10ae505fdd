package com.alleria.self_development.domain.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.model.MpaasBasePojo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 录入引擎型号查询返回对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SQLQuery(
        @SQL(view = "selectVersionByConditionPage",
                sql = "WITH ranked_models AS ( SELECT deem.*, epd.major_version AS parameterVersion, " +
                        "ROW_NUMBER() OVER (PARTITION BY deem.id, epd.major_version ORDER BY deem.id) AS rn FROM " +
                        "data_entry_engine_model deem JOIN engine_param_detail epd ON deem.id = epd.engine_model_id ) " +
                        "SELECT * FROM ranked_models WHERE rn = 1 AND is_delete = 0 ORDER BY model_name, parameterVersion")
)
public class DataEntryEngineModelDto extends MpaasBasePojo {
    /**
     * 数据录入配置引擎模型主键id
     */
    private String id;
    /**
     * 型号名称
     */
    private String modelName;

    /**
     * 云柴/其他 YC/OTH
     */
    private String ycOrOth;

    /**
     * 产品号
     */
    private String productNumber;

    /**
     * 板块
     */
    private String plate;

    /**
     * 平台号
     */
    private String platform;
    

    /**
     * 系列号
     */
    private String series;

    /**
     * 市场类型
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
     * 排放阶段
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
     * 生产日期
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date productionDate;

    /**
     * 标准参数数量
     */
    @ExcelProperty(value = "标准参数数量")
    private Integer parameterNum;

    /**
     * 已维护参数数量
     */
    @ExcelProperty(value = "已维护参数数量")
    private Integer maintainedParameterNum;

    /**
     * 所属部门
     */
    private String dept;

    /**
     * 负责人
     */
    private String resPerson;
    
	/**
     * 参数下发状态
     */
    private String distributeStatus;

    /**
     * 参数版本号
     */
    private Integer versionNumber;

    /**
     * 引擎参数版本
     */
    private Integer parameterVersion;
    
    /**
     * 创建时间
     */
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    private Date creationDate;
}
