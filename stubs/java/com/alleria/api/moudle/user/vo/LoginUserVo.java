/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.api.moudle.user.vo;

import java.util.List;

import lombok.Data;

@Data
public class LoginUserVo {
    private String userId;
    private String username;
    private String userNumber;
    private String tenantId;
    private String appId;
    private List<String> departmentIds;
}
