/*
 * Imports responsible-person rows from a spreadsheet. Each row is validated and resolved to a user
 * id and department id as it is read, and only rows that pass are buffered. A failed row does not
 * stop the read; it sets the flag and appends a message to the MyResponse supplied by the caller.
 * When reading ends, the buffer is handed to the service in one call together with that same
 * response object, and then emptied.
 */
package com.alleria.self_development.listener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.domain.view.XdapUserView;
import com.alleria.self_development.service.ResponsiblePersonService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class PersonReadListener implements ReadListener<ResponsiblePersonPojo> {
    /**
     * This object is owned by the caller, which reads the flag and error list after the import;
     * this listener only ever sets the flag to true.
     */
    MyResponse problems;
    private final ResponsiblePersonService responsiblePersonService;

    private final List<ResponsiblePersonPojo> cachedDataList;

    public PersonReadListener(ResponsiblePersonService responsiblePersonService, MyResponse problems) {
        this.problems = problems;
        this.responsiblePersonService = responsiblePersonService;
        cachedDataList = new ArrayList<>();
    }

    @Override
    public void invoke(ResponsiblePersonPojo responsiblePerson, AnalysisContext analysisContext) {
        //跳过表头行
        if (analysisContext.readRowHolder().getRowIndex() == 1) {
            return;
        }
        if (responsiblePerson.getDepartment() == null || responsiblePerson.getUsername() == null || responsiblePerson.getSubsystem() == null) {
            problems.setFlag(true);
            problems.getErrors().add("责任人导入失败:" + responsiblePerson.getUsername() + "数据不完整");
        } else {
            //根据部门名和用户名获取用户及其部门id
            XdapUserView user = responsiblePersonService.getUserByDeptAndName(responsiblePerson.getDepartment(),
                    responsiblePerson.getUserAccount(), responsiblePerson.getUsername());
            // A user view with no user id is treated as a failed lookup, reported as either an
            // unknown user or several users with the same name.
            if (user.getUserId() == null) {
                problems.setFlag(true);
                problems.getErrors().add("责任人导入失败:用户" + responsiblePerson.getUsername() + "无法找到或有多个重名用户");
            } else {
                if (user.getDepartmentId() == null) {
                    problems.setFlag(true);
                    problems.getErrors().add("责任人导入失败:部门" + responsiblePerson.getDepartment() + "无法找到");
                } else {
                    responsiblePerson.setUserId(user.getUserId());
                    responsiblePerson.setDepartmentId(user.getDepartmentId());
                    // Every imported person gets level 1 and the current time as the creation
                    // date.
                    responsiblePerson.setPersonLevel(1);
                    responsiblePerson.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
                    cachedDataList.add(responsiblePerson);
                }
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        responsiblePersonService.importAllPerson(cachedDataList, problems);
        cachedDataList.clear();
    }

}
