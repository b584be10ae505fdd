/*
 * Holds one row of ads_prd_f_tc_flsxb as three strings. It can serve both as an mpaas table pojo
 * and as an EasyExcel row model.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @description: 分类属性pojo
 **/
@Table(value = "ads_prd_f_tc_flsxb")
@Data
@EqualsAndHashCode(callSuper = true)
public class ClassificationAttributePojo extends MpaasBasePojo {

    /**
     * Each ExcelProperty value is the column header matched when reading or writing a sheet.
     */
    @ExcelProperty(value = "PITEM_ID")
    private String pitemId;

    @ExcelProperty(value = "IDATTRTBUTEHAME")
    private String idattrtbutehame;

    @ExcelProperty(value = "FIELDVALUE")
    private String fieldvalue;
}
