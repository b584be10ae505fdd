/*
 * Serves maintenance of responsible persons and filled persons under /custom/responsible, together
 * with the department and user lookups used to pick them. Most handlers delegate to
 * ResponsiblePersonService; the department-tree and department-user lookups instead query the
 * system database directly through BusinessDatabase. Forms are checked by bean validation, and
 * when a BindingResult holds errors the handler throws a CommonException built from the first
 * field error's message before the service is called. Import reads an uploaded file, while export
 * and template download have the service write directly into the HttpServletResponse.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.DepartmentUserForm;
import com.alleria.self_development.controller.form.DeptResponsiblePageForm;
import com.alleria.self_development.controller.form.FilledPersonForm;
import com.alleria.self_development.controller.form.ResponsiblePersonForm;
import com.alleria.self_development.controller.form.UpdateFilledPersonForm;
import com.alleria.self_development.controller.form.UpdateResponsiblePersonForm;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.domain.view.DepartmentUserView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ResponsiblePersonService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/custom/responsible")
public class ResponsiblePersonController {

    /**
     * Gives the department and user lookup endpoints below direct access to the system database.
     */
    @Resource
    private BusinessDatabase bd;

    @Resource
    private ResponsiblePersonService responsiblePersonService;

    /**
     * 查询责任部门列表
     *
     * @return 责任部门列表
     */
    @GetMapping("/getResponsibleDepartment")
    public Response getResponsibleDepartment() {
        return Response.ok().data(responsiblePersonService.getResponsibleDepartment());
    }

    /**
     * 责任人导入
     *
     * @param file MultipartFile
     * @return TemplateImportView
     */
    @PostMapping("/import")
    public Response importPerson(@RequestPart("file") MultipartFile file, @RequestPart("userId") String userId) {
        // The service reports import problems through MyResponse. When its flag is set, the whole
        // MyResponse is returned as data of an error response so the client receives the problem
        // details; otherwise only a success message is returned.
        MyResponse problems = responsiblePersonService.importPerson(file, userId);
        if (problems.isFlag()) {
            return Response.error("导入异常").data(problems);
        }
        return Response.ok().setMessage("导入成功");
    }

    /**
     * 责任人导出
     *
     * @param response HttpServletResponse
     */
    @GetMapping("/export")
    public void exportPerson(HttpServletResponse response) {
        responsiblePersonService.exportPerson(response);
    }

    /**
     * 导入模板下载
     *
     * @param response HttpServletResponse
     */
    @GetMapping("/getImportTemplate")
    public void getImportTemplate(HttpServletResponse response) {
        // Calls exportVoidPerson rather than exportPerson, so the template is produced by a
        // separate service export; the service writes the response body.
        responsiblePersonService.exportVoidPerson(response);
    }

    /**
     * 登录人是否是责任人
     *
     * @param userId 责任人Id
     * @return flag true/false
     */
    @GetMapping("/isResponsiblePerson")
    public Response isResponsiblePerson(@NotBlank String userId) {
        return Response.ok().data(responsiblePersonService.isResponsiblePerson(userId));
    }

    /**
     * 查询部门所有责任人
     *
     * @return 责任人
     */
    @GetMapping("/getDeptResponsible")
    public Response getDeptResponsible(@Valid DeptResponsiblePageForm form, BindingResult bindingResult) {
        // forEach throws on the first field error, so only that error's message reaches the client
        // even when several fields fail, and the service is never called.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        PageQueryResult<ResponsiblePersonPojo> deptResponsible = responsiblePersonService.getDeptResponsible(form);
        return Response.ok().data(deptResponsible);
    }


    /**
     * 查询部门下归档人
     *
     * @return 归档人
     */
    @GetMapping("/getDeptFilled")
    public Response getDeptFilled(@Valid DeptResponsiblePageForm form, BindingResult bindingResult) {
        // Uses the same form and validation as the responsible-person page query, but the service
        // returns filled persons instead.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        PageQueryResult<ResponsiblePersonPojo> deptFilled = responsiblePersonService.getDeptFilled(form);
        return Response.ok().data(deptFilled);
    }

    /**
     * 查询子部门信息
     *
     * @param departmentId departmentId
     * @return 子部门集合
     */
    @GetMapping("/getSubDepartmentById")
    public Response getSubDepartmentById(@RequestParam(defaultValue = "") String departmentId) {
        // Walks the department tree one level at a time. No id returns the level-1 departments,
        // and an id returns only its direct children; both branches keep only rows whose status is
        // ENABLE.
        List<XdapDepartments> xdapDepartments;
        //如果departmentId为空就是查询一级部门
        if (departmentId == null || departmentId.isEmpty()) {
            //一级部门
            xdapDepartments = bd.getSystemDatabase()
                    .eq("level", 1)
                    .eq("status", "ENABLE")
                    .doQuery(XdapDepartments.class);
        } else {
            // For example, departmentId=D1 returns the enabled departments whose parent_id is D1,
            // not deeper descendants; a department with no children yields an empty list.
            xdapDepartments = bd.getSystemDatabase()
                    .eq("parent_id", departmentId)
                    .eq("status", "ENABLE")
                    .doQuery(XdapDepartments.class);
        }
        return Response.ok().data(xdapDepartments);
    }

    /**
     * 根据部门Id查询部门下人员
     *
     * @param form departmentId
     * @return All User
     */
    @GetMapping("/getUserByDepartmentId")
    public Response getUserByDepartmentId(@Valid DepartmentUserForm form) {
        // There is no BindingResult after @Valid here, so a validation failure is raised by Spring
        // before this body runs. Otherwise the named view getUserByDepartment runs with
        // departmentId bound as a view variable, filtered by a like match of username against the
        // form's key.
        List<DepartmentUserView> responsiblePeoples = bd.getSystemDatabase()
                .viewQueryMode(true)
                .view("getUserByDepartment")
                .setVar("departmentId", form.getDepartmentId())
                .like("username", form.getKey())
                .doQuery(DepartmentUserView.class);
        return Response.ok().data(responsiblePeoples);
    }

    /**
     * 获取所有的子系统(去掉重复得子系统)
     *
     * @return Subsystem
     */
    @GetMapping("/getAllSubsystem")
    public Response getAllSubsystem() {
        // Because the service returns a Set, duplicate subsystem names are already collapsed
        // before serialisation.
        Set<String> set = responsiblePersonService.getAllSubsystem();
        return Response.ok().data(set);
    }

    /**
     * 新增责任人
     *
     * @param form ResponsiblePersonForm
     * @return flag
     */
    @PostMapping("/saveResponsiblePerson")
    public Response saveResponsiblePerson(@Valid @RequestBody ResponsiblePersonForm form, BindingResult bindingResult) {
        // A validation error aborts before anything is saved; the create and update handlers below
        // use the same throw-on-first-error guard.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        responsiblePersonService.saveResponsiblePerson(form);
        return Response.ok().setMessage("添加成功");
    }

    /**
     * 新增归档人
     *
     * @param form FilledPersonForm
     * @return flag
     */
    @PostMapping("/saveFilledPerson")
    public Response saveFilledPerson(@Valid @RequestBody FilledPersonForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        responsiblePersonService.saveFilledPerson(form);
        return Response.ok().setMessage("添加成功");
    }

    /**
     * 编辑责任人信息
     *
     * @param form UpdateResponsiblePersonForm
     * @return flag
     */
    @PostMapping("/updateResponsiblePerson")
    public Response updateResponsiblePerson(@Valid @RequestBody UpdateResponsiblePersonForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        responsiblePersonService.updateResponsiblePerson(form);
        return Response.ok().setMessage("添加成功");
    }

    /**
     * 编辑归档人信息
     *
     * @param form UpdateFilledPersonForm
     * @return flag
     */
    @PostMapping("/updateFilledPerson")
    public Response updateFilledPerson(@Valid @RequestBody UpdateFilledPersonForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        responsiblePersonService.updateFilledPerson(form);
        return Response.ok().setMessage("添加成功");
    }

    /**
     * 删除
     *
     * @param rowId rowId
     * @return flag
     */
    @GetMapping("/deleteResponsiblePerson")
    public Response deleteResponsiblePerson(@NotBlank @RequestParam String rowId) {
        // A missing rowId fails the required @RequestParam check before the service runs.
        responsiblePersonService.deleteResponsiblePerson(rowId);
        return Response.ok();
    }

    /**
     * 根据部门名称、子系统获取责任人
     *
     * @param deptName  部门名称
     * @param subsystem 子系统
     * @return 责任人
     */
    @GetMapping(value = "/getUserBydepartment")
    public Response getUserBydepartment(@RequestParam(value = "deptName") String deptName,
                                        @RequestParam(value = "subsystem") String subsystem) {
        // Both deptName and subsystem are required query parameters, and the service resolves
        // users by department name together with subsystem rather than by id.
        ArrayList<XdapUsers> userBydepartment = responsiblePersonService.getUserBydepartment(deptName, subsystem);
        return Response.ok().data(userBydepartment);
    }

}
