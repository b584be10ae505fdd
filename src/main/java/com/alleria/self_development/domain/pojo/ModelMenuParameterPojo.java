/*
 * Maps one row of the yfsjglpt_model_menu_parameter table to an object, with Lombok's @Data
 * generating accessors, equals, hashCode and toString from all fields.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Data
@Table("yfsjglpt_model_menu_parameter")
public class ModelMenuParameterPojo {
    /**
     * Declared with the UUID row-id type, so the key is kept as a String.
     */
    @RowID(sequence = "yfsjglpt_model_menu_parameter_s", type = RowIDType.UUID)
    private String id;
    private String menuId;
    private String subsystem ;
    private String partsName;
    private String permissionPath ;
    private String parameterId ;
    /**
     * Primitive int: it defaults to 0 on a new object and cannot hold null.
     */
    private int parameterPer ;
    private String createdBy ;
    private Date creationDate ;
    private String lastUpdatedBy ;
    private Date lastUpdateDate ;
}
