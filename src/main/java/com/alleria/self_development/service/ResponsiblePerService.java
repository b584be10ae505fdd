/*
 * Declares lookups of responsible-person records by department and person name, by a list of
 * platform users, by department name, and by subsystem and department, plus an insert whose result
 * type is Object.
 */
package com.alleria.self_development.service;

import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;

import java.util.List;

public interface ResponsiblePerService {
    ResponsiblePersonPojo selectByDepAndPer(String department, String resPerson);

    List<ResponsiblePersonPojo> selectByUserId(List<XdapUsers> users);

    List<ResponsiblePersonPojo> selectByDepName(String departmentName);

    Object insert(ResponsiblePersonPojo  responsiblePersonPojo);

    List<ResponsiblePersonPojo> selectBysubSystemDept(String subSystem, String dept);
}
