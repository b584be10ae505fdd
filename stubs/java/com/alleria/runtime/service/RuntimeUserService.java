/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.runtime.service;

import com.alleria.api.moudle.department.pojo.entity.XdapDeptUsers;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.api.moudle.user.vo.LoginUserVo;
import com.definesys.mpaas.query.MpaasQueryFactory;

import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/** Reads a user of the platform's system database (xdap_app_<tenantId>). */
@Service
public class RuntimeUserService {

    @Resource
    private MpaasQueryFactory queryFactory;

    public LoginUserVo queryLoginUserVo(String userId, String tenantId, String appId) {
        XdapUsers user = queryFactory.buildFromDatasource("xdap_app_" + tenantId).rowid("id", userId).doQueryFirst(XdapUsers.class);
        if (user == null) {
            return null;
        }
        LoginUserVo vo = new LoginUserVo();
        vo.setUserId(user.getId());
        vo.setUsername(user.getUsername());
        vo.setUserNumber(user.getUserNumber());
        vo.setTenantId(tenantId);
        vo.setAppId(appId);
        vo.setDepartmentIds(queryFactory.buildFromDatasource("xdap_app_" + tenantId).eq("user_id", userId)
                .doQuery(XdapDeptUsers.class).stream().map(XdapDeptUsers::getDepartmentId).collect(Collectors.toList()));
        return vo;
    }
}
