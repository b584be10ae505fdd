/*
 * Declares lookups of platform departments and users by id, name, English name, code or account,
 * returning XdapDepartments and XdapUsers entities. The name lookups return lists, which allows
 * more than one user to match a name. selectUserByUserListAndDeptName reduces such a list to one
 * user for a given department, so a caller can resolve a name first and then disambiguate.
 */
package com.alleria.self_development.service;

import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.domain.view.UserInfoView;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotBlank;

public interface XdapDeptUsersService {

    /**
     * 通过部门Id查找部门
     *
     * @param deptId
     * @return
     */
    XdapDepartments selectDeptByID(String deptId);

    /**
     * 通过部门Name查找部门
     *
     * @param deptName
     * @return
     */
    XdapDepartments selectDeptByName(String deptName);

    /**
     * 通过部门名查找用户
     *
     * @param deptName
     * @return
     */
    List<XdapUsers> selectUserByDeptName(String deptName);

    /**
     * 通过用户英文名查找用户
     *
     * @param personName
     * @return
     */
    List<XdapUsers> selectUserByPersonName(String personName);

    /**
     * 通过用户部门名查找用户
     *
     * @param xdapUsersList
     * @return
     */
    XdapUsers selectUserByUserListAndDeptName(List<XdapUsers> xdapUsersList, XdapDepartments dept);

    /**
     * 通过Id查找用户
     *
     * @return
     */
    XdapUsers selectUserByID(String userId);


    /**
     * 通过code查找用户
     *
     * @param userCode
     * @return
     */
    XdapUsers selectUserByCode(String userCode);


    UserInfoView getUserInfo(@NotBlank(message = "用户不能为空") String userId);

    /**
     * Takes a Set, so duplicate ids are already collapsed before the lookup.
     */
    List<XdapUsers> selectUserByIds(Set<String> userIds);

}
