/*
 * Declares lookups of responsible-person records by status and user, by a list of platform users,
 * by department id, and by subsystem with a result value, plus an insert whose result type is
 * Object.
 */
package com.alleria.self_development.service;

import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;

import java.util.List;

public interface ResponsiblePerService {
    ResponsiblePersonPojo selectByDepAndPer(String statusId, String userId);

    List<ResponsiblePersonPojo> selectByUserId(List<XdapUsers> xdapUsersList);

    List<ResponsiblePersonPojo> selectByDepName(String deptId);

    Object insert(ResponsiblePersonPojo  responsiblePersonPojo);

    List<ResponsiblePersonPojo> selectBysubSystemDept(String subsystem, String responsibleResult);
}
