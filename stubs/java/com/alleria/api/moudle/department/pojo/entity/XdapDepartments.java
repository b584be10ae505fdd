/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.api.moudle.department.pojo.entity;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("xdap_departments")
public class XdapDepartments extends MpaasBasePojo {
    @RowID
    private String id;
    private String name;
    private String parentId;
    private Integer level;
    private String status;
    private String structureName;
}
