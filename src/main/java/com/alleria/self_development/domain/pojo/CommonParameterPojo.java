/*
 * Maps one row of the common parameter table: a UUID row id, the collection's name, its kind code
 * and the user who created it.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 常用参数集合：1 车型常用，2 分析常用，3 图表常用
 */
@Table("yfsjglpt_common_parameter")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class CommonParameterPojo extends MpaasBasePojo {

    @RowID(sequence = "common_parameter_s", type = RowIDType.UUID)
    private String id;

    private String commonName;

    private Integer commonType;

    private String createBy;
}
