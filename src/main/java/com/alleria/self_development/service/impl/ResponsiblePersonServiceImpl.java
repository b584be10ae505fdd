/*
 * Manages responsible-person rows at two levels: level 1 is saved per department id and subsystem,
 * and level 2 is saved per user and also carries a parts name. Single saves look for an existing
 * row first and throw CommonException on a clash. Updates and deletes act on the row id alone.
 * Level-1 pages and the full Excel export come from the getResponsibleAndName view and have
 * username and account filled in from the system database. Excel import hands each upload to a
 * PersonReadListener built with this service and the MyResponse that importAllPerson writes its
 * errors into. importAllPerson then filters out duplicates before one batch insert.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.DeptResponsiblePageForm;
import com.alleria.self_development.controller.form.FilledPersonForm;
import com.alleria.self_development.controller.form.ResponsiblePersonForm;
import com.alleria.self_development.controller.form.UpdateFilledPersonForm;
import com.alleria.self_development.controller.form.UpdateResponsiblePersonForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.domain.view.XdapUserView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.listener.PersonReadListener;
import com.alleria.self_development.service.ResponsiblePersonService;
import com.alleria.self_development.service.XdapDeptUsersService;
import com.alleria.self_development.utils.DescriptionWriteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 责任人Service
 */
@Service
public class ResponsiblePersonServiceImpl implements ResponsiblePersonService {


    @Resource
    private BusinessDatabase bd;

    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    @Override
    public void saveResponsiblePerson(ResponsiblePersonForm form) {
        //查询部门在本子系统是否有责任人
        List<ResponsiblePersonPojo> responsiblePeople = bd.getBusinessDatabase().eq("department_id",form.getDepartmentId())
                .eq("subsystem",form.getSubsystem())
                .eq("personLevel",1)
                .doQuery(ResponsiblePersonPojo.class);
        // The form's department name must belong to a direct child of the department found by the
        // fixed name, and either lookup failing throws before anything is written.
        XdapDepartments currentDept = bd.getSystemDatabase().eq("name", "研发总院")
                .doQueryFirst(XdapDepartments.class);
        if (currentDept == null) {
            throw new CommonException("没有找到研发总院");
        }
        XdapDepartments xdapDepartment = bd.getSystemDatabase().eq("name", form.getDepartment()).eq("parent_id", currentDept.getId())
                .doQueryFirst(XdapDepartments.class);
        if (xdapDepartment == null) {
            throw new CommonException("在研发总院，找不到该部门");
        }
        // The duplicate check is evaluated only after both department checks, so a missing
        // department is reported ahead of an existing responsible person. Example: department id D
        // with subsystem S already holding a level-1 row throws here.
        if(!responsiblePeople.isEmpty()){
            throw new CommonException("一个部门和子系统只能有一个责任人");
        }
        ResponsiblePersonPojo responsiblePerson = new ResponsiblePersonPojo();
        responsiblePerson.setDepartment(form.getDepartment());
        responsiblePerson.setDepartmentId(form.getDepartmentId());
        responsiblePerson.setUserId(form.getUserId());
        responsiblePerson.setSubsystem(form.getSubsystem());
        responsiblePerson.setPersonLevel(1);
        // Level-1 rows get a creation timestamp, while the level-2 rows written by
        // saveFilledPerson are stored without one.
        responsiblePerson.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        bd.getBusinessDatabase().doInsert(responsiblePerson);
    }

    @Override
    public void saveFilledPerson(FilledPersonForm form) {
        //查询是否有填写人
        List<ResponsiblePersonPojo> responsiblePeople = bd.getBusinessDatabase().eq("userId",form.getUserId())
                .eq("personLevel",2).doQuery(ResponsiblePersonPojo.class);
        // A user may hold only one level-2 row in total, whatever the department or subsystem, and
        // a second attempt throws.
        if(!responsiblePeople.isEmpty()){
            throw new CommonException("请不要重复新增填写人");
        }
        ResponsiblePersonPojo responsiblePerson = new ResponsiblePersonPojo();
        responsiblePerson.setDepartment(form.getDepartment());
        responsiblePerson.setDepartmentId(form.getDepartmentId());
        responsiblePerson.setUserId(form.getUserId());
        responsiblePerson.setSubsystem(form.getSubsystem());
        responsiblePerson.setPartsName(form.getPartsName());
        responsiblePerson.setPersonLevel(2);
        bd.getBusinessDatabase().doInsert(responsiblePerson);
    }

    @Override
    public void updateResponsiblePerson(UpdateResponsiblePersonForm form) {
        // Overwrites the department, user and subsystem columns of the row with this id and resets
        // creation_date to now on every edit. updateFilledPerson leaves that column untouched and
        // sets parts_name instead.
        bd.getBusinessDatabase().rowid("id",form.getRowId())
                .update("department_id",form.getDepartmentId())
                .update("user_id",form.getUserId())
                .update("department",form.getDepartment())
                .update("subsystem",form.getSubsystem())
                .update("creation_date",Timestamp.valueOf(LocalDateTime.now()))
                .doUpdate(ResponsiblePersonPojo.class);
    }

    @Override
    public void updateFilledPerson(UpdateFilledPersonForm form) {
        bd.getBusinessDatabase().rowid("id",form.getRowId())
                .update("department_id",form.getDepartmentId())
                .update("user_id",form.getUserId())
                .update("department",form.getDepartment())
                .update("subsystem",form.getSubsystem())
                .update("parts_name",form.getPartsName())
                .doUpdate(ResponsiblePersonPojo.class);
    }

    @Override
    public void deleteResponsiblePerson(String rowId) {
        // Deletion is by row id only, so level-1 and level-2 rows are removed the same way.
        bd.getBusinessDatabase().rowid("id",rowId)
                .doDelete(ResponsiblePersonPojo.class);
    }

    @Override
    public PageQueryResult<ResponsiblePersonPojo> getDeptResponsible(DeptResponsiblePageForm form) {
        // The view is parameterised by level, here 1. User details are then filled in for each row
        // on the returned page only.
        PageQueryResult< ResponsiblePersonPojo > result = bd.getBusinessDatabase().viewQueryMode(true).view("getResponsibleAndName").setVar("level",1).doPageQuery(form.getPageNumber(),form.getPageSize(), ResponsiblePersonPojo.class);
        result.getResult().forEach(responsiblePersonPojo -> {
            // This runs one system-database lookup per row. A missing user or a null username
            // gives a placeholder name built from the user id, and the account is left unset.
            XdapUsers user = bd.getSystemDatabase().eq("id", responsiblePersonPojo.getUserId())
                    .doQueryFirst(XdapUsers.class);
            if (user != null && user.getUsername() != null) {
                responsiblePersonPojo.setUsername(user.getUsername());
                responsiblePersonPojo.setUserAccount(user.getUserNumber());
            } else {
                responsiblePersonPojo.setUsername("未知用户-" + responsiblePersonPojo.getUserId());
            }
        });
        return result;
    }

    @Override
    public PageQueryResult<ResponsiblePersonPojo> getDeptFilled(DeptResponsiblePageForm form) {
        // Level-2 pages are returned straight from the view, without the per-row username lookup.
        return bd.getBusinessDatabase().viewQueryMode(true).view("getResponsibleAndName")
                .setVar("level",2).doPageQuery(form.getPageNumber(),form.getPageSize(), ResponsiblePersonPojo.class);
    }

    @Override
    public Boolean isResponsiblePerson(String userId) {
        // The result is true when the user has a row at either level, because no level filter is
        // applied.
        List<ResponsiblePersonPojo> responsiblePeople = bd.getBusinessDatabase().eq("userId",userId)
                .doQuery(ResponsiblePersonPojo.class);
        return !responsiblePeople.isEmpty();
    }

    @Override
    public Set<String> getAllSubsystem() {
        List<ParameterPojo> parameters = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("getAllSubsystem")
                .doQuery(ParameterPojo.class);
        // Collecting into a set drops repeated subsystem names, and no order is guaranteed.
        return parameters.stream().map(ParameterPojo::getSubsystemName).collect(Collectors.toSet());
    }

    @Override
    public ArrayList<XdapUsers> getUserBydepartment(String dept,String subsystem) {
        // Only the department is checked for emptiness. The subsystem goes into the equality
        // filter as given.
        if (ObjectUtils.isEmpty(dept)) {
            return new ArrayList<>();
        }
        ArrayList<XdapUsers> users = new ArrayList<>();
        List<ResponsiblePersonPojo> responsiblePeople = bd.getBusinessDatabase().eq("department", dept)
                .eq("subsystem", subsystem).doQuery(ResponsiblePersonPojo.class);
        if (!responsiblePeople.isEmpty()) {
            List<String> userIds = responsiblePeople.stream().map(ResponsiblePersonPojo::getUserId).collect(Collectors.toList());
            for (String userId : userIds) {
                // Ids that no longer resolve to a user are skipped, so the result can be shorter
                // than the number of matching rows.
                XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(userId);
                if (xdapUsers!=null) {
                    users.add(xdapUsers);
                }
            }
        }
        return users;
    }

    @Override
    public void exportPerson(HttpServletResponse response) {
        // 生成文件名
        String fileName = "部门责任人_" + LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        
        // Any failure inside, including an IOException from getOutputStream, is rethrown as
        // CommonException carrying the original message.
        try {
            // 设置文件名编码，支持中文
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            
            // 设置响应头
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            // The filename* parameter needs the percent-encoded UTF-8 name, which is why the '+'
            // that URLEncoder produces for spaces was turned into %20. The .xlsx extension is
            // appended after encoding.
            response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
            
            // 防止浏览器缓存
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);

            // This reads the whole level-1 list without paging and fills user details with the
            // same per-row lookup as getDeptResponsible.
            List<ResponsiblePersonPojo> list = bd.getBusinessDatabase()
                    .viewQueryMode(true)
                    .view("getResponsibleAndName").setVar("level", 1)
                    .doQuery(ResponsiblePersonPojo.class);

            list.forEach(responsiblePersonPojo -> {
                XdapUsers user = bd.getSystemDatabase().eq("id", responsiblePersonPojo.getUserId())
                        .doQueryFirst(XdapUsers.class);
                if (user != null && user.getUsername() != null) {
                    responsiblePersonPojo.setUsername(user.getUsername());
                    responsiblePersonPojo.setUserAccount(user.getUserNumber());
                } else {
                    responsiblePersonPojo.setUsername("未知用户-" + responsiblePersonPojo.getUserId());
                }
            });
            // Only the four fields from getIncludeColumnFieldNames become columns, and a write
            // handler built from ResponsiblePersonPojo's field descriptions is registered.
            EasyExcel.write(response.getOutputStream(), ResponsiblePersonPojo.class)
                .registerWriteHandler(new DescriptionWriteUtils(ResponsiblePersonPojo.getFieldDescriptions()))
                .includeColumnFieldNames(getIncludeColumnFieldNames())
                .sheet("责任人")
                .doWrite(list);
        } catch (Exception e) {
            // 导出失败时抛出带错误信息的异常
            throw new CommonException("导出Excel失败: " + e.getMessage());
        }
    }

    @Override
    public void exportVoidPerson(HttpServletResponse response) {
        // 生成文件名
        String fileName = "部门责任人导入模板_"
                + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        
        try {
            // 设置文件名编码，支持中文
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            
            // 设置响应头
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
            
            // 防止浏览器缓存
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);

            // The list holds one empty pojo, so the template has the same sheet name and columns
            // as the full export but no filled data.
            List<ResponsiblePersonPojo> list = new ArrayList<>();
            list.add(new ResponsiblePersonPojo());
            EasyExcel.write(response.getOutputStream(), ResponsiblePersonPojo.class)
                .registerWriteHandler(new DescriptionWriteUtils(ResponsiblePersonPojo.getFieldDescriptions()))
                .includeColumnFieldNames(getIncludeColumnFieldNames())
                .sheet("责任人")
                .doWrite(list);
        } catch (Exception e) {
            // 导出失败时抛出带错误信息的异常
            throw new CommonException("导出Excel失败: " + e.getMessage());
        }
    }

    @Override
    public MyResponse importPerson(MultipartFile file, String userId) {
        //校验文件
        if (file == null || file.isEmpty()) {
            // The check looks only at the file name suffix, ignoring case. A file named
            // report.XLSX passes, while report.csv or a null name throws.
            throw new CommonException("文件不能为空");
        } 
            
        String filename = file.getOriginalFilename();
        if (filename == null || 
            (!filename.toLowerCase().endsWith(".xls") && !filename.toLowerCase().endsWith(".xlsx"))) {
            throw new CommonException("只支持 .xls 或 .xlsx 格式的文件");
        }
        //问题
        MyResponse problems = new MyResponse(false, new ArrayList<>(), new StringBuilder("已完成导入"));
        // problems starts with flag false, an empty error list and a completion message. It is
        // passed to the listener and returned even when errors were recorded, so callers must
        // inspect the flag and errors.
        try (InputStream inputStream = file.getInputStream()) {
            
            // 使用EasyExcel读取，数据交给Listener处理
            EasyExcel.read(inputStream, ResponsiblePersonPojo.class,
                    new PersonReadListener(this, problems))
                    .doReadAll();
                    
        } catch (IOException e) {
            // Only IOException is mapped to CommonException here; other failures from reading
            // propagate unchanged.
            throw new CommonException("读取文件失败");
        }
        return problems;
    }

    @Override
    public XdapUserView getUserByDeptAndName(String department, String userAccount, String username) {
        // The returned view is never null, and its department id or user id stays unset when that
        // part does not resolve.
        XdapUserView xdapUserView = new XdapUserView();
        XdapDepartments xdapDepartments = bd.getSystemDatabase().eq("name", "研发总院")
                .doQueryFirst(XdapDepartments.class);
        if(xdapDepartments==null){
            return xdapUserView;
        }
        // The department must be a direct child of the one found by the fixed name. An unresolved
        // department still lets the user lookup proceed.
        XdapDepartments currentDept = bd.getSystemDatabase().eq("name", department).
                eq("parent_id", xdapDepartments.getId()).
                doQueryFirst(XdapDepartments.class);
        if(currentDept!=null) {
            xdapUserView.setDepartmentId(currentDept.getId());
        }
        // With an account, the user number, name and ENABLE status must all match, and the first
        // hit is taken. Without one, the name alone must match exactly one enabled user, so two
        // same-named users leave the user id unset.
        if (userAccount!=null) {
            XdapUsers currentUser = bd.getSystemDatabase().eq("user_number", userAccount).
                    eq("username",username).eq("exit_status", "ENABLE").doQueryFirst(XdapUsers.class);
            if (currentUser!=null) {
                xdapUserView.setUserId(currentUser.getId());
            }
        }else {
            List<XdapUsers> xdapUsers = bd.getSystemDatabase().eq("username", username).eq("exit_status", "ENABLE").doQuery(XdapUsers.class);
            if(xdapUsers.size()==1){
                xdapUserView.setUserId(xdapUsers.get(0).getId());
            }
        }

        return xdapUserView;
    }

    @Override
    public List<XdapDepartments> getResponsibleDepartment() {
        // Returns the direct children of the department found by the fixed name, or an empty list
        // when that department is missing.
        XdapDepartments currentDept = bd.getSystemDatabase().eq("name", "研发总院")
                .doQueryFirst(XdapDepartments.class);
        if (currentDept==null) {
            return Collections.emptyList();
        }
        return bd.getSystemDatabase().eq("parent_id", currentDept.getId()).doQuery(XdapDepartments.class);
    }

    /**
     * 执行批量导入
     */
    @Override
    @Transactional
    public void importAllPerson(List<ResponsiblePersonPojo> cachedDataList, MyResponse problems) {
        //插入到数据库的数据
        List<ResponsiblePersonPojo> list = new ArrayList<>();
        //部门与责任人关系
        Map<String,List<ResponsiblePersonPojo>> departmentMap = new HashMap<>();
        // Each item is checked against level-1 rows already stored for its department id and
        // subsystem, and against earlier items in this batch. The batch key is department name
        // plus '-' plus subsystem. Example: two rows for department A and subsystem S keep the
        // first and report the second.
        cachedDataList.forEach(item -> {
            List<ResponsiblePersonPojo> responsiblePeople = bd.getBusinessDatabase()
                    .eq("department_id", item.getDepartmentId())
                    .eq("subsystem",item.getSubsystem())
                    .eq("person_level", 1)
                    .doQuery(ResponsiblePersonPojo.class);
                if (responsiblePeople.isEmpty() && !departmentMap.containsKey(item.getDepartment()+"-"+item.getSubsystem())) {
                    // Only the key matters for later items, and the value stored is the empty
                    // query result.
                    departmentMap.put(item.getDepartment()+"-"+item.getSubsystem(), responsiblePeople);
                    list.add(item);
                }else {
                   // A rejected row does not stop the loop; the remaining items are still checked
                   // and the accepted ones still inserted.
                   problems.setFlag(true);
                   problems.getErrors().add("部门:"+item.getDepartment()+"子系统:"+item.getSubsystem()+"已存在责任人");
                }
        });
        // The generic message is added only when nothing was accepted and problems is not yet
        // flagged. If the list is empty but an error was already flagged, execution still reaches
        // the batch insert with an empty list.
        if (list.isEmpty()&&!problems.isFlag()) {
            problems.setFlag(true);
            problems.getErrors().add("没有合适的责任人导入");
            return;
        }

        bd.getBusinessDatabase().doBatchInsert(list);
    }

    /**
     * These are pojo field names, not header titles. They are shared by both exports, so the
     * template carries the same columns as the data export.
     */
    private List<String> getIncludeColumnFieldNames() {
        List<String> fieldNames = new ArrayList<>();
        fieldNames.add("department");
        fieldNames.add("subsystem");
        fieldNames.add("username");
        fieldNames.add("userAccount");
        return fieldNames;
    }
}
