/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.api.moudle.user.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("xdap_users")
public class XdapUsers extends MpaasBasePojo {
    @RowID
    private String id;
    private String username;
    private String userNumber;
    private String exitStatus;
}
