/*
 * Looks up departments and users in the system database through the injected BusinessDatabase,
 * with each method starting a new query from bd.getSystemDatabase() and narrowing it with eq or in
 * filters. Single-record lookups return the first matching row, or null on blank input or no rows;
 * list lookups return empty lists instead. Department membership is resolved through XdapDeptUsers
 * rows that link department_id to user_id, and each linked user is then fetched by id. getUserInfo
 * combines a user's name with the names of their departments that sit directly under one
 * fixed-name parent department.
 */
package com.alleria.self_development.service.impl;

import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.department.pojo.entity.XdapDeptUsers;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.domain.view.UserInfoView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class XdapDeptUsersServiceImpl implements XdapDeptUsersService {


    private static final Logger log = Logger.getLogger(XdapDeptUsersServiceImpl.class);

    @Resource
    private BusinessDatabase bd;

    @Override
    public XdapDepartments selectDeptByID(String deptId) {
        // ObjectUtils.isEmpty treats null and "" as empty, so these skip the query and return
        // null; a whitespace-only id is not empty and is still queried.
        if(ObjectUtils.isEmpty(deptId)){
            return null;
        }
        List<XdapDepartments> departmentsPojos = bd.getSystemDatabase().eq("id", deptId).doQuery(XdapDepartments.class);
        // If several rows match, only the first row the query returns is used.
        if (ObjectUtils.isNotEmpty(departmentsPojos)){
            return departmentsPojos.get(0);
        } else {
            return null;
        }
    }

    @Override
    public XdapDepartments selectDeptByName(String deptName) {
        if(ObjectUtils.isEmpty(deptName)){
            return null;
        }
        // Names are not treated as unique: with duplicate department names, whichever row comes
        // first wins, and selectUserByDeptName inherits that choice.
        List<XdapDepartments> departmentsPojos = bd.getSystemDatabase().eq("name", deptName).doQuery(XdapDepartments.class);
        if (ObjectUtils.isNotEmpty(departmentsPojos)){
            return departmentsPojos.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<XdapUsers> selectUserByDeptName(String deptName) {
        // Blank-name handling is left to selectDeptByName, so a blank name finds no department,
        // logs the warning and yields an empty list rather than null.
        XdapDepartments xdapDepartmentsPojo = this.selectDeptByName(deptName);
        List<XdapUsers> xdapUsersPojos = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(xdapDepartmentsPojo)) {
            // One user query is issued per membership row, so a department with 20 members costs 1
            // + 1 + 20 queries; memberships whose user id matches no user are skipped.
            List<XdapDeptUsers> xdapDeptUsersPojos = bd.getSystemDatabase().eq("department_id", xdapDepartmentsPojo.getId()).doQuery(XdapDeptUsers.class);
            if (ObjectUtils.isNotEmpty(xdapDeptUsersPojos)){
                for (XdapDeptUsers xdapDeptUsersPojo : xdapDeptUsersPojos) {
                    List<XdapUsers> usersPojos = bd.getSystemDatabase().eq("id", xdapDeptUsersPojo.getUserId()).doQuery(XdapUsers.class);
                    if (ObjectUtils.isNotEmpty(usersPojos)) {
                        xdapUsersPojos.add(usersPojos.get(0));
                    }
                }
            }
        } else {
            log.warn("无部门数据");
        }
        return  xdapUsersPojos;
    }

    @Override
    public List<XdapUsers> selectUserByPersonName(String personName) {
        if(ObjectUtils.isEmpty(personName)){
            return Collections.emptyList();
        }
        // Unlike the id and code lookups, this returns every user with that username, not just the
        // first.
        return bd.getSystemDatabase().eq("username", personName).doQuery(XdapUsers.class);
    }

    @Override
    public XdapUsers selectUserByUserListAndDeptName(List<XdapUsers> xdapUsersPojos, XdapDepartments dept) {
        // A null or empty user list, or a null department, falls through to return null.
        if (ObjectUtils.isNotEmpty(xdapUsersPojos) && ObjectUtils.isNotEmpty(dept)) {
            List<String> idList = xdapUsersPojos.stream().map(XdapUsers::getId).collect(Collectors.toList());
            // Memberships of all given users are loaded in one in() query and then narrowed to the
            // target department in memory.
            List<XdapDeptUsers> departmentsPojos = bd.getSystemDatabase().in("user_id", idList).doQuery(XdapDeptUsers.class);
            List<XdapDeptUsers> deptUsers = departmentsPojos.stream().filter(x -> x.getDepartmentId().equals(dept.getId())).collect(Collectors.toList());
            if (ObjectUtils.isNotEmpty(deptUsers)) {
                // Only the first matching membership is used, so when several listed users belong
                // to the department, one of them is returned in query order; it is refetched by id
                // rather than taken from the input list.
                String userId = deptUsers.get(0).getUserId();
                List<XdapUsers> usersPojo = bd.getSystemDatabase().eq("id", userId).doQuery(XdapUsers.class);
                if (ObjectUtils.isNotEmpty(usersPojo)) {
                    return usersPojo.get(0);
                }
            }
        }
        return null;
    }

    @Override
    public XdapUsers selectUserByID(String userId) {
        if(ObjectUtils.isEmpty(userId)){
            return null;
        }
        List<XdapUsers> userPojos = bd.getSystemDatabase().eq("id", userId).doQuery(XdapUsers.class);
        if (ObjectUtils.isNotEmpty(userPojos)) {
            return userPojos.get(0);
        } else {
            return null;
        }
    }

    @Override
    public XdapUsers selectUserByCode(String userCode) {
        if(ObjectUtils.isEmpty(userCode)){
            return null;
        }
        List<XdapUsers> userPojos = bd.getSystemDatabase().eq("user_number", userCode).doQuery(XdapUsers.class);
        if (ObjectUtils.isNotEmpty(userPojos)) {
            return userPojos.get(0);
        } else {
            return null;
        }
    }

    @Override
    public UserInfoView getUserInfo(String userId) {
        UserInfoView userInfoView = new UserInfoView();
        // userId is not checked for blank here; an unknown user raises CommonException instead of
        // returning null.
        XdapUsers user = bd.getSystemDatabase().eq("id", userId).doQueryFirst(XdapUsers.class);
        if (user == null) {
            throw new CommonException("找不到当前用户");
        }
        userInfoView.setUsername(user.getUsername());
        List<XdapDeptUsers> depts = bd.getSystemDatabase().eq("user_id", user.getId()).doQuery(XdapDeptUsers.class);
        // The id of this fixed-name department is used as the parent filter below.
        XdapDepartments commonDept = bd.getSystemDatabase().eq("name", "研发总院").doQueryFirst(XdapDepartments.class);
        // With no memberships or no such parent department, the view is returned with only the
        // username set and departments left at the view's default.
        if (!depts.isEmpty() && commonDept != null) {
            List<String> deptIds = depts.stream().map(XdapDeptUsers::getDepartmentId).collect(Collectors.toList());
            // Only departments whose parent_id is that department are kept, so deeper descendants
            // are excluded: a user in a direct child A and a grandchild B gets only A's name.
            List<XdapDepartments> xdapDepartments = bd.getSystemDatabase().in("id", deptIds).eq("parent_id", commonDept.getId()).doQuery(XdapDepartments.class);
            // An explicit empty list is set here, unlike the earlier fall-through, which leaves
            // departments untouched.
            if (xdapDepartments.isEmpty()) {
                userInfoView.setDepartments(new ArrayList<>());
                return userInfoView;
            }
            List<String> deptNames = xdapDepartments.stream().map(XdapDepartments::getName).collect(Collectors.toList());
            userInfoView.setDepartments(deptNames);
            return userInfoView;
        }
        return userInfoView;
    }

    @Override
    public List<XdapUsers> selectUserByIds(Set<String> userIds) {
        List<XdapUsers> users = bd.getSystemDatabase().in("id", userIds).doQuery(XdapUsers.class);
        // The empty case returns Collections.emptyList(), which is immutable, so callers must not
        // add to it.
        if (users.isEmpty()) {
            return Collections.emptyList();
        }
        return users;
        
    }
}
