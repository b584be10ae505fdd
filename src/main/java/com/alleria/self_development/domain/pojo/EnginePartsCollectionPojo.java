/*
 * Maps a row of the ads_prd_f_yfsjglpt_fdjlbjcjb table and doubles as an EasyExcel row model,
 * where each @ExcelProperty ties a field to the header of the same name. Through callSuper,
 * equality also covers the MpaasBasePojo state.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("ads_prd_f_yfsjglpt_fdjlbjcjb")
public class EnginePartsCollectionPojo  extends MpaasBasePojo {

    @ExcelProperty("ztj")
    private String ztj;

    @ExcelProperty("lbjmc")
    private String lbjmc;

    @ExcelProperty("lbjth")
    private String lbjth;
}
