/*
 * Maps a row of the yfsjglpt_model_roles table: a role's name, code, description, enable flag and
 * audit columns, with accessors, equals, hashCode and toString generated by Lombok @Data.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Table("yfsjglpt_model_roles")
@Data
public class ModelRolesPojo {

    @RowID(sequence = "yfsjglpt_model_roles_s", type = RowIDType.UUID)
    private String id;

    private String roleName;

    private String roleCode;

    private String roleDescription;

    /**
     * A primitive int, so a role built without setting it starts at 0.
     */
    private int isEnabled;

    private String createdBy;

    private Date creationDate;

    private String lastUpdatedBy;

    private Date lastUpdateDate;

}
