/*
 * Maps a row of the yfsjglpt_model_role_permission table that links a role id to a permission id,
 * with an enable flag and audit columns; Lombok @Data generates the accessors.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Table("yfsjglpt_model_role_permission")
@Data
public class ModelRolePermissionPojo {

    @RowID(sequence = "yfsjglpt_model_role_permission_s", type = RowIDType.UUID)
    private String id;

    private String roleId;

    private String perId;

    /**
     * A primitive int, so an unset flag reads 0 rather than null.
     */
    private int isEnable;

    private String createdBy;

    private Date creationDate;

    private String lastUpdatedBy;

    private Date lastUpdateDate;

}
