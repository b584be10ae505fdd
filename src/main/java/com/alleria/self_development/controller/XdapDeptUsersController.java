/*
 * Serves user lookups under /custom/xdapDeptUsersPojo: one user's profile view by id, and the
 * users belonging to a department by name. Both handlers pass the parameter straight to the
 * injected department-user service and return its result as Response data.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.domain.view.UserInfoView;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/xdapDeptUsersPojo")
public class XdapDeptUsersController {
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * 功能描述：获取用户信息
     *
     * @param userId 用户id
     * @return 返回的数据
     * @see UserInfoView
     */
    @GetMapping("/getUserInfo")
    public Response getUserInfo(@NotBlank(message = "用户不能为空") String userId) {
        // The user id is read from the request parameter of the same name.
        UserInfoView userInfo = xdapDeptUsersService.getUserInfo(userId);
        return Response.ok().data(userInfo);
    }

    /**
     * 功能描述：组织机构中的人员
     *
     * @param deptName 部门名称
     * @return 人员
     */
    @PostMapping("/selectUsersByDept")
    public Response selectUsersByDept(@RequestParam("deptName") String deptName) {
        // The department is matched by its name, which arrives as a request parameter even though
        // the endpoint is a POST.
        List<XdapUsers> xdapUsersPojos = xdapDeptUsersService.selectUserByDeptName(deptName);
        return Response.ok().data(xdapUsersPojos);
    }


}
