/*
 * Maps one row of the data_entry_engine_model table and one spreadsheet row onto the same object.
 * The mpaas annotations bind the class to the table and its key, and each @ExcelProperty links a
 * field to a sheet column by its header text. Lombok generates the accessors that both libraries
 * use to fill and read the fields.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Table("data_entry_engine_model")
@Data
@EqualsAndHashCode(callSuper = false)
public class DataEntryEngineModelPojo extends MpaasBasePojo {
    /**
     * The row key is declared with the UUID row-ID type, and a sequence name is also given.
     */
    @RowID(sequence = "data_entry_engine_model_s", type = RowIDType.UUID)
    private String id;
    private String manufacturerName;
    private String manufacturerAbbreviation;
    @ExcelProperty("产品型号全称")
    private String modelName;
    @ExcelProperty("本品或竞品")
    private String ycOrOth;
    @ExcelProperty("产品型号简称")
    private String modelNameSimple;
    @ExcelProperty("产品编号(状态代号)")
    private String productNumber;
    @ExcelProperty("板块")
    private String plate;
    @ExcelProperty("平台")
    private String platform;
    @ExcelProperty("系列")
    private String series;
    @ExcelProperty("细分市场")
    private String marketSegment;
    @ExcelProperty("项目名称")
    private String projectName;
    @ExcelProperty("项目编号")
    private String projectNumber;
    @ExcelProperty("品牌")
    private String brand;
    @ExcelProperty("排放")
    private String emission;
    @ExcelProperty("燃烧类型")
    private String burnType;
    @ExcelProperty("排量")
    private String engineCapacity;
    /**
     * This date-only pattern converts between the cell text and the Date value, so the time part
     * is not kept.
     */
    @ExcelProperty("生产日期")
    @DateTimeFormat("yyyy-MM-dd")
    private Date productionDate;
    /**
     * Boxed Integer, so an empty cell can stay null instead of becoming zero.
     */
    @ExcelProperty("标准参数数量")
    private Integer parameterNum;
    @ExcelProperty("已维护参数数量")
    private Integer maintainedParameterNum;
    @ExcelProperty("责任人表ID")
    private String responsiblePersonId;
    @ExcelProperty("分发状态")
    private Integer distributeStatus;
    @ExcelProperty("版本")
    private Integer versionNumber;
    @ExcelProperty("是否删除")
    private Integer isDelete;
    @ExcelProperty("创建人")
    private String createdBy;
    /**
     * Audit timestamps use a pattern down to the second.
     */
    @ExcelProperty("创建时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    private Date creationDate;
    @ExcelProperty("最后更新人")
    private String lastUpdatedBy;
    @ExcelProperty("最后更新时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    private Date lastUpdateDate;

}
