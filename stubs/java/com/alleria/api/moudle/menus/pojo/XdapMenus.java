/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.api.moudle.menus.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("xdap_menus")
public class XdapMenus extends MpaasBasePojo {
    @RowID
    private String id;
    private String appId;
    private String menuName;
}
