/*
 * Declares maintenance of two kinds of per-department person configuration, responsible persons
 * and filled-by persons, covering save, update, paged read and delete, plus file import and export
 * through multipart uploads and servlet responses. Both paged reads take the same
 * DeptResponsiblePageForm type and return pages of ResponsiblePersonPojo, so both kinds share one
 * record type. Import has two stages: importPerson takes the uploaded file and a user id and
 * returns a MyResponse, and importAllPerson takes a prepared list of records together with a
 * MyResponse, so one response object can be passed through both stages.
 */
package com.alleria.self_development.service;

import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.DeptResponsiblePageForm;
import com.alleria.self_development.controller.form.FilledPersonForm;
import com.alleria.self_development.controller.form.ResponsiblePersonForm;
import com.alleria.self_development.controller.form.UpdateFilledPersonForm;
import com.alleria.self_development.controller.form.UpdateResponsiblePersonForm;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.domain.view.XdapUserView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.web.multipart.MultipartFile;

public interface ResponsiblePersonService {

    /**
     * 新增责任人配置
     * @param responsiblePersonForm 责任人表单
     */
    void saveResponsiblePerson(@Valid ResponsiblePersonForm responsiblePersonForm);
    
    /**
     * 新增填报人配置
     * @param filledPersonForm 填报人表单
     */
    void saveFilledPerson(@Valid FilledPersonForm filledPersonForm);

    /**
     * 修改责任人配置
     * @param updateResponsiblePersonForm 修改责任人表单
     */
    void updateResponsiblePerson(@Valid UpdateResponsiblePersonForm updateResponsiblePersonForm);

    /**
     * 修改填报人配置
     * @param updateFilledPersonForm 修改填报人表单
     */
    void updateFilledPerson(@Valid UpdateFilledPersonForm updateFilledPersonForm);

    /**
     * 根据配置id删除某个责任人
     * @param rowId 责任人配置id
     */
    void deleteResponsiblePerson(@NotBlank String rowId);
    
    /**
     * 获取责任人配置信息
     * @param deptResponsiblePageForm 责任人分页表单
     * @return 请求结果
     */
    PageQueryResult<ResponsiblePersonPojo> getDeptResponsible(@Valid DeptResponsiblePageForm deptResponsiblePageForm);
    
    /**
     * 获取填报人配置信息
     * @param deptFilledPageForm 填报人分页表单
     * @return 请求结果
     */
    PageQueryResult<ResponsiblePersonPojo> getDeptFilled(@Valid DeptResponsiblePageForm deptFilledPageForm);

    /**
     * 判断用户是否是责任人
     * @param userId
     * @return
     */
    Boolean isResponsiblePerson(String userId);

    /**
     * Returns a Set, so subsystem names come back without duplicates.
     */
    Set<String> getAllSubsystem();

    /**
     * Takes a department name and a subsystem, and returns the concrete ArrayList type rather than
     * List.
     */
    ArrayList<XdapUsers> getUserBydepartment(String dept, String subsystem);

    /**
     * Neither export takes a filter argument; output is written to the response instead of being
     * returned.
     */
    void exportPerson(HttpServletResponse response);

    void exportVoidPerson(HttpServletResponse response);

    MyResponse importPerson(MultipartFile file, String userId);

    void importAllPerson(List<ResponsiblePersonPojo> cachedDataList, MyResponse problems);

    /**
     * 通过部门名称和用户名获取用户
     * @param department
     * @param userAccount
     * @param username
     * @return
     */
    XdapUserView getUserByDeptAndName(String department, String userAccount,String username);

    /**
     * Returns platform department entities, not ids.
     */
    List<XdapDepartments> getResponsibleDepartment();
}
