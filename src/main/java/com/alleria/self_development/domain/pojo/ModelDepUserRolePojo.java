/*
 * Maps one row of the yfsjglpt_model_dep_user_role table to an object, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString from every field.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Data
@Table("yfsjglpt_model_dep_user_role")
public class ModelDepUserRolePojo {
    @RowID(sequence = "yfsjglpt_model_dep_user_role_s", type = RowIDType.UUID)
    private String id ;
    private String userOrDep ;
    private String roleId ;
    /**
     * Primitive int, so a newly built object holds 0 here until it is set, never null.
     */
    private int isDep ;
    private int isEnable ;
    private String createdBy ;
    private Date creationDate ;
    private String lastUpdatedBy ;
    private Date lastUpdateDate ;
}
