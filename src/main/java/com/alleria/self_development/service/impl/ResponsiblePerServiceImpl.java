/*
 * Looks up responsible-person rows in the business database by department and person name, by a
 * list of users, by department name, or by subsystem and department, and inserts new rows. Names
 * are first resolved to department and user entities through XdapDeptUsersService, and their ids
 * then filter the row queries. The first three lookups return null or an empty list without
 * querying the rows when their input is missing or unresolved. Insert swallows only unique-key
 * clashes and returns null for them.
 */
package com.alleria.self_development.service.impl;

import com.definesys.mpaas.common.exception.MpaasRuntimeException;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.service.ResponsiblePerService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ResponsiblePerServiceImpl implements ResponsiblePerService {

  @Resource
  private BusinessDatabase bd;
  @Resource
  private XdapDeptUsersService xdapDeptUsersService;

  @Override
  public ResponsiblePersonPojo selectByDepAndPer(String department, String resPerson) {
    // Both names are required, and an empty or null one returns null before any lookup is made.
    if (ObjectUtils.isEmpty(department) || ObjectUtils.isEmpty(resPerson)) {
      return null;
    }
    XdapDepartments deptByName = xdapDeptUsersService.selectDeptByName(department);
    List<XdapUsers> userByName = xdapDeptUsersService.selectUserByPersonName(resPerson);

    // A null result from the combined user-and-department lookup ends the search with null, so the
    // row query never runs for an unmatched person.
    XdapUsers xdapUsers = xdapDeptUsersService.selectUserByUserListAndDeptName(userByName, deptByName);
    if (xdapUsers == null) {
      return null;
    }

    ResponsiblePersonPojo responsiblePerson = null;
    List<ResponsiblePersonPojo> personPojos = bd.getBusinessDatabase()
        .eq("department_id", deptByName.getId())
        .eq("user_id", xdapUsers.getId())
        .doQuery(ResponsiblePersonPojo.class);
    // Only the first matching row is returned; when no rows match, the result stays null.
    if (personPojos != null && !personPojos.isEmpty()) {
      responsiblePerson = personPojos.get(0);
    }
    return responsiblePerson;
  }

  @Override
  public List<ResponsiblePersonPojo> selectByUserId(List<XdapUsers> users) {
    // A null or empty user list returns an empty list, so no IN filter over zero ids is ever
    // built.
    if (ObjectUtils.isEmpty(users)) {
      return Collections.emptyList();
    }
    List<String> userIds = new ArrayList<>();
    for (XdapUsers user : users) {
      userIds.add(user.getId());
    }

    return bd.getBusinessDatabase()
        .in("user_id", userIds)
        .doQuery(ResponsiblePersonPojo.class);
  }

  /**
   * 通过部门名称筛选出对应的责任人
   *
   * @param departmentName 部门名称
   */
  @Override
  public List<ResponsiblePersonPojo> selectByDepName(String departmentName) {
    XdapDepartments xdapDepartments = xdapDeptUsersService.selectDeptByName(departmentName);
    // An unmatched department name yields an empty list rather than null.
    if (ObjectUtils.isEmpty(xdapDepartments)) {
      return Collections.emptyList();
    }
    return bd.getBusinessDatabase()
        .eq("department_id", xdapDepartments.getId())
        .doQuery(ResponsiblePersonPojo.class);
  }

  @Override
  public Object insert(ResponsiblePersonPojo responsiblePerson) {
    Object result = null;
    try {
      result = bd.getBusinessDatabase()
          .doInsert(responsiblePerson);
      log.info("责任人数据写入成功={}",result);
    }catch (MpaasRuntimeException e){
       // Only a DuplicateKeyException wrapped as the cause of the framework exception is absorbed,
       // in which case the method returns null. Any other failure is rethrown.
       if (!(e.getCause() instanceof DuplicateKeyException)) {
         throw e;
       }
       log.warn("唯一索引冲突，跳过插入");
    }
    return result;
  }

  @Override
  public List<ResponsiblePersonPojo> selectBysubSystemDept(String subSystem, String dept) {
    // The subsystem is matched with LIKE, while the department column must equal the given name
    // exactly.
    return bd.getBusinessDatabase().like("subsystem",subSystem)
            .eq("department",dept).doQuery(ResponsiblePersonPojo.class);
  }
}
