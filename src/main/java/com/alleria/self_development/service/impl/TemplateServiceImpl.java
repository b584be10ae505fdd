/*
 * Serves parameter templates stored as versioned rows that share a template_name and carry a
 * status such as DRAFT, APPROVING or COMPLETE. Listing, creation, renaming, version lookup and
 * deletion read and write those rows through the business database, while user names and
 * departments come from the system database. Excel import checks the upload, then hands the stream
 * to SheetDataListener together with this service and a shared MyResponse that collects errors and
 * imported names. processSheetData validates one sheet's rows and writes them into a draft
 * version, reusing an open draft or creating the next version. Export writes ParameterPojo rows
 * with a fixed column set, either for one template or as one sheet per completed template.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.ExportTemplateForm;
import com.alleria.self_development.controller.form.InsertTemplateForm;
import com.alleria.self_development.controller.form.TemplatePageForm;
import com.alleria.self_development.controller.form.TemplateRowIdForm;
import com.alleria.self_development.controller.form.UpdateTemplateForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.RevisionRecordPojo;
import com.alleria.self_development.domain.pojo.TemplateAndParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.listener.SheetDataListener;
import com.alleria.self_development.service.TemplateService;
import com.alleria.self_development.utils.DescriptionWriteUtils;
import com.alleria.self_development.utils.FormulaValidatorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class TemplateServiceImpl implements TemplateService {

    /**
     * Gives two handles: getBusinessDatabase for templates, parameters and their links, and
     * getSystemDatabase for users and departments.
     */
    @Resource
    private BusinessDatabase bd;
    @Override
    public PageQueryResult<TemplatePojo> getTemplateByCondition(TemplatePageForm form) {
        // Pages over the "getLatestTemplate" view with a like filter on the name, using the form's
        // page number and size; createBy on each returned row is then rewritten in place.
        PageQueryResult<TemplatePojo> result = bd.getBusinessDatabase().viewQueryMode(true)
                .view("getLatestTemplate")
                .like("template_name",form.getTemplateName())
                .doPageQuery(form.getPageNumber(), form.getPageSize(), TemplatePojo.class);
        result.getResult().forEach(templatePojo-> {
            // The literal administrator name is kept as it is; any other value is treated as a
            // user id and costs one system-database query per row.
            if(Objects.equals(templatePojo.getCreateBy(), "超级管理员")){
                templatePojo.setCreateBy("超级管理员");
            }else{
                XdapUsers user = bd.getSystemDatabase().eq("id", templatePojo.getCreateBy()).doQueryFirst(XdapUsers.class);
                if(user!=null&&user.getUsername()!=null){
                    templatePojo.setCreateBy(user.getUsername());
                }else{
                    // An id that resolves to no user, or to a user without a username, is shown
                    // with a prefix, e.g. createBy "42" becomes "未知用户-42".
                    templatePojo.setCreateBy("未知用户-"+templatePojo.getCreateBy());
                }
            }
        });
        return result;
    }

    @Override
    public void insertTemplate(InsertTemplateForm form) {
        // Any row the "getNewTemplate" view returns for this name blocks creation, whatever its
        // status.
        TemplatePojo template = bd.getBusinessDatabase().viewQueryMode(true)
                .view("getNewTemplate").eq("template_name", form.getTemplateName())
                .doQueryFirst(TemplatePojo.class);
        if(template!=null){
            throw new CommonException("已有同名版本，不允许新建模板");
        }
        // A new template starts at version 1 in DRAFT and receives the current time twice: as a
        // Timestamp and as epoch seconds (milliseconds divided by 1000).
        TemplatePojo newTemplate = new TemplatePojo(form.getTemplateName(),
                1, "DRAFT", Timestamp.valueOf(LocalDateTime.now()), null,
                form.getUserId(), System.currentTimeMillis()/1000, 0);
        bd.getBusinessDatabase().doInsert(newTemplate);
    }

    @Override
    @Transactional
    public void updateTemplate(UpdateTemplateForm form) {
        // Only the current name of the row found here is used; the rename below works by name, not
        // by id.
        TemplatePojo template = bd.getBusinessDatabase().rowid("id", form.getTemplateRowId()).doQueryFirst(TemplatePojo.class);
        if(template == null){
            throw new CommonException("没有找到模板");
        }
        // Any row already carrying the target name blocks the rename, including the case where the
        // target equals the current name, because the template's own rows then match.
        List<TemplatePojo> templates = bd.getBusinessDatabase().eq("template_name", form.getTemplateName()).doQuery(TemplatePojo.class);
        if(!templates.isEmpty()){
            throw new CommonException("已有同名模板，不允许修改模板名称");
        }
        // Every row with the old name is renamed, so all versions move together; @Transactional
        // keeps the checks and this update in one transaction.
        bd.getBusinessDatabase().eq("template_name",template.getTemplateName()).update("template_name", form.getTemplateName()).doUpdate(TemplatePojo.class);
    }

    @Override
    @Transactional
    public MyResponse importTemplate(MultipartFile file, String templateRowId, String userId) {
        if (file == null || file.isEmpty()) {
            throw new CommonException("文件不能为空");
        }
        // 1. 验证文件类型
        String filename = file.getOriginalFilename();
        // Only the extension is checked, case-insensitively, so "Params.XLSX" passes; the file
        // content is not inspected here.
        if (filename == null || (!filename.toLowerCase().endsWith(".xls") && !filename.toLowerCase().endsWith(".xlsx"))) {
            throw new CommonException("只支持 .xls 或 .xlsx 格式的文件");
        }
        //记录错误
        MyResponse problems = new MyResponse(false, new ArrayList<>(), new StringBuilder("已完成导入：无"));
        //查找部门
        XdapDepartments targetDepartment = bd.getSystemDatabase()
                .eq("name", "研发总院")
                .doQueryFirst(XdapDepartments.class);
        // The department is looked up by its exact name; without it the import stops before the
        // file is read.
        if(targetDepartment == null){
            throw new CommonException("找不到部门‘研发总院’");
        }
        // Only direct children (parent_id equal to that department's id) are collected, as names,
        // and passed to the listener.
        List<String> subDepartments = bd.getSystemDatabase()
                .in("parent_id",targetDepartment.getId())
                .doQuery(XdapDepartments.class)
                .stream()
                .map(XdapDepartments::getName)
                .collect(Collectors.toList());
        // 2. 直接从输入流读取Excel，使用监听器处理数据
        try (InputStream inputStream = file.getInputStream()) {
            // doReadAll reads every sheet in the workbook into ParameterPojo rows; empty rows are
            // skipped and cell text is trimmed.
            EasyExcel.read(
                    inputStream,
                    ParameterPojo.class,
                    new SheetDataListener(this, templateRowId, userId, problems,subDepartments)
            ).ignoreEmptyRow(true).autoTrim(true).doReadAll();
        } catch (IOException e) {
            // A failure to open or read the stream becomes a CommonException; the original
            // exception's message is not carried over.
            throw new CommonException("读取文件失败");
        }
        // The MyResponse returned here starts with flag false, an empty error list and the
        // placeholder "已完成导入：无", which processSheetData compares against to build the list of
        // imported names.
        return problems;
    }


    @Override
    public void exportTemplate(ExportTemplateForm form, HttpServletResponse response) {
        TemplatePojo templateDB = bd.getBusinessDatabase()
                .rowid("id",form.getTemplateRowId())
                .doQueryFirst(TemplatePojo.class);
        // 生成带时间戳的文件名
        String fileName = templateDB.getTemplateName()+(form.isTemplateEmpty()?"空模板_":"参数模板_") +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // URLEncoder turns spaces into "+", which a filename* header value would show literally,
        // so they become "%20"; e.g. "a b" is sent as "a%20b".
        try {
            // 设置文件名编码
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8")
                    .replace("+", "%20");
            // 设置响应头
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            List<ParameterPojo> list;
            // An empty template is one blank ParameterPojo, so the sheet has the header row plus
            // one empty row; otherwise the template's parameters are loaded in ascending
            // parameterNumber order.
            if(form.isTemplateEmpty()) {
                list = new ArrayList<>();
                list.add(new ParameterPojo());
            }else{
                list = bd.getBusinessDatabase()
                        .viewQueryMode(true)
                        .view("selectParametersByTId")
                        .setVar("templateId", templateDB.getId())
                        .orderBy("parameterNumber", "asc")
                        .doQuery(ParameterPojo.class);
            }
            // 使用EasyExcel写入
            EasyExcel.write(response.getOutputStream(), ParameterPojo.class)
                    .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                    .registerWriteHandler(new DescriptionWriteUtils(ParameterPojo.getFieldDescriptions()))
                    .includeColumnFieldNames(getIncludeColumnFieldNames())
                    .sheet(templateDB.getTemplateName())
                    .doWrite(list);
        } catch (Exception e) {
            // Any failure, including one while writing the workbook, is rethrown as a
            // CommonException that includes the cause's message.
            throw new CommonException("导出Excel失败: " + e.getMessage());
        }
    }

    @Override
    public List<TemplatePojo> getTemplateVersion(TemplateRowIdForm form) {
        // The row id only identifies the template name; the result is every row with that name,
        // highest version first.
        TemplatePojo template = bd.getBusinessDatabase().rowid("id",form.getTemplateRowId()).doQueryFirst(TemplatePojo.class);
        return bd.getBusinessDatabase().eq("template_name", template.getTemplateName())
                .orderBy("version", "desc")
                .doQuery(TemplatePojo.class);
    }

    @Override
    public TemplatePojo getTemplateById(String templateId) {
        // Matches on the id column and returns null when no row matches.
        return bd.getBusinessDatabase().eq("id", templateId)
                .doQueryFirst(TemplatePojo.class);
    }


    @Override
    public void deleteTemplate(String templateId) {
        TemplatePojo template = bd.getBusinessDatabase().eq("id", templateId).doQueryFirst(TemplatePojo.class);
        if(template == null){
            throw new CommonException("模板不存在");
        }
        // Only a version-1 draft can be deleted; a draft at version 2 or higher, or any other
        // status, throws. Only the template row itself is deleted here.
        if(Objects.equals(template.getStatus(), "DRAFT") && template.getVersion()==1){
            bd.getBusinessDatabase().eq("id",templateId).doDelete(TemplatePojo.class);
        }else {
            throw new CommonException("非草稿版本不允许删除");
        }
    }

    @Override
    @Transactional
    public void processSheetData(List<ParameterPojo> dataList, String sheetName, String templateRowId,String createBy,MyResponse problems) {
        //1. 判断数据存在性
        if (dataList.isEmpty()) {
            // An empty sheet returns without touching problems, so its name is not added to the
            // imported list.
            log.warn("Sheet {} 没有数据", sheetName);
            return;
        }
        for (ParameterPojo data : dataList) {
            // createdBy is set on every row before any check, so each row written later carries
            // the importing user.
            data.setCreatedBy(createBy);
            //判断必填项
            if (data.getParameterName() == null) {
                // A missing name, subsystem or type flags problems and skips the remaining checks
                // for that row. The row stays in dataList, but because any flag makes the method
                // return before writing, one bad row stops the whole sheet.
                problems.setFlag(true);
                problems.getErrors().add("模板导入失败:" + sheetName + "模板的参数" + data.getParameterName() + "的参数名称字段为空");
                continue;
            }
            if (data.getSubsystemName() == null) {
                problems.setFlag(true);
                problems.getErrors().add("模板导入失败:" + sheetName + "模板的参数" + data.getParameterName() + "的子系统字段为空");
                continue;
            }
            if (data.getParameterType() == null) {
                problems.setFlag(true);
                problems.getErrors().add("模板导入失败:" + sheetName + "模板的参数" + data.getParameterName() + "的参数类型字段为空");
                continue;
            }
            if (data.getPartsName() == null || data.getPartsName().isEmpty()) {
                // A blank parts name is normalised to "/" before the row is used in the matching
                // key below.
                data.setPartsName("/");
            }
            // Only rows whose source is "公式计算" get formula validation; the result map's "isValid"
            // entry is cast to Boolean and its "errorMessage" entry is put into the error text.
            if (Objects.equals(data.getParameterSource(), "公式计算")) {
                Map<String, Object> validationResult = FormulaValidatorUtils.validateFormulaDetailed(data.getNumberOrFormula());
                if (!(Boolean) validationResult.get("isValid")) {
                    String errorMsg = String.format(
                            "模板导入失败:模板'%s'的参数'%s'公式格式错误， %s",
                            sheetName,
                            data.getParameterName(),
                            validationResult.get("errorMessage")
                    );
                    problems.setFlag(true);
                    problems.getErrors().add(errorMsg);
                }
            }
        }
        //如果导入的时候选择了模板，则模板名字取该模板的名字，否则使用sheetName
        String templateName = sheetName;
        // When a template row id is given, that template's name overrides the sheet name; if the
        // template is missing, the method returns at once, and a name that differs from the sheet
        // name is recorded as an error.
        if(templateRowId!=null&&!templateRowId.isEmpty()) {
            TemplatePojo selectedTemplate = bd.getBusinessDatabase().rowid("id", templateRowId).doQueryFirst(TemplatePojo.class);
            if (selectedTemplate == null) {
                problems.setFlag(true);
                problems.getErrors().add("模板导入失败:所选模板不存在");
                return;
            }
            templateName = selectedTemplate.getTemplateName();
            //如果excel页名与模板名不一致，报错
            if (!Objects.equals(templateName, sheetName)) {
                problems.setFlag(true);
                problems.getErrors().add("模板导入失败:+Excel页名与模板名不一致");
            }
        }
        // 2. 检查模版是否处于审批状态，若处于审批状态，报错
        TemplatePojo template = bd.getBusinessDatabase()
                .eq("template_name", templateName)
                .orderBy("version", "desc")
                .doQueryFirst(TemplatePojo.class);
        // The highest version of the name decides: if it is APPROVING, the sheet is not imported.
        if(template!=null && Objects.equals(template.getStatus(), "APPROVING")) {
            problems.setFlag(true);
            problems.getErrors().add("模板导入失败:模板'" + templateName + "'正在审批中");
        }
        // problems is shared by every sheet of one import, so an error recorded by an earlier
        // sheet also stops later sheets here.
        if(problems.isFlag()) {
            return;
        }
        // 3. 查找模板
        TemplatePojo draftTemplate = bd.getBusinessDatabase()
                .eq("template_name", templateName)
                .eq("status", "DRAFT")
                .doQueryFirst(TemplatePojo.class);
        TemplatePojo targetTemplate;
        // An existing DRAFT of this name is reused; otherwise a new draft is created at the latest
        // version plus one (latest 3 gives draft 4), or at version 1 if the name has no version
        // yet.
        if(draftTemplate != null) {
            targetTemplate = draftTemplate;
        }else{
            TemplatePojo lastTemplate = bd.getBusinessDatabase().viewQueryMode(true)
                    .view("getNewTemplate")
                    .eq("template_name", templateName)
                    .doQueryFirst(TemplatePojo.class);
            List<ParameterPojo> lastTemplateParameters = new ArrayList<>();
            if(lastTemplate != null) {
                targetTemplate = new TemplatePojo(templateName, lastTemplate.getVersion() + 1, "DRAFT", Timestamp.valueOf(LocalDateTime.now()), null,createBy, System.currentTimeMillis()/1000,0);
                // The latest version's parameters are loaded so the new draft starts as a copy of
                // them.
                lastTemplateParameters = bd.getBusinessDatabase().viewQueryMode(true).view("selectParametersByTId").setVar("templateId",lastTemplate.getId()).doQuery(ParameterPojo.class);
            }else{
                //没有最新版本，首次创建
                targetTemplate = new TemplatePojo(templateName, 1, "DRAFT", Timestamp.valueOf(LocalDateTime.now()), null,createBy, System.currentTimeMillis()/1000,0);
            }
            bd.getBusinessDatabase().doInsert(targetTemplate);
            if(!lastTemplateParameters.isEmpty()) {
                // Ids are cleared so the batch insert creates new parameter rows; the loop below
                // links each copy to the new draft using the id held on the object after the
                // insert.
                lastTemplateParameters.forEach(parameter->parameter.setId(null));
                bd.getBusinessDatabase().doBatchInsert(lastTemplateParameters);
                List<TemplateAndParameterPojo> list = new ArrayList<>();
                for (ParameterPojo parameter:lastTemplateParameters){
                    TemplateAndParameterPojo templateAndParameter = new TemplateAndParameterPojo();
                    templateAndParameter.setTemplateId(targetTemplate.getId());
                    templateAndParameter.setParameterId(parameter.getId());
                    list.add(templateAndParameter);
                }
                bd.getBusinessDatabase().doBatchInsert(list);
            }
        }
        // 4. 查找这个模板的所有参数
        List<ParameterPojo> existingParameters = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("selectParametersByTId")
                .setVar("templateId", targetTemplate.getId())
                .doQuery(ParameterPojo.class);
        // 5. 构建参数Map
        Map<String, ParameterPojo> existingParamMap = new HashMap<>();
        // The matching key is name|subsystem|parts with null parts written as empty, e.g.
        // "Pressure|Hydraulics|/"; for duplicate keys the first parameter is kept.
        if (existingParameters != null && !existingParameters.isEmpty()) {
            existingParamMap = existingParameters.stream()
                    .collect(Collectors.toMap(
                            param -> param.getParameterName() + "|" + (param.getSubsystemName() != null ? param.getSubsystemName() : "") + "|" + (param.getPartsName() != null ? param.getPartsName() : ""),
                            param -> param,// 值映射
                            (existing, replacement) -> existing //保留已存在值
                    ));
        }
        // 6. 差异处理逻辑
        List<TemplateAndParameterPojo> relationsToAdd = new ArrayList<>();
        List<RevisionRecordPojo> revisionRecords = new ArrayList<>();
        // Parameters already on the draft that do not appear in the sheet are left as they are;
        // nothing is deleted.
        for (ParameterPojo newParam : dataList) {
            // 构建唯一键
            String key = newParam.getParameterName() + "|" +
                    (newParam.getSubsystemName() != null ? newParam.getSubsystemName() : "") + "|" +
                    (newParam.getPartsName() != null ? newParam.getPartsName() : "");
            ParameterPojo existingParam = existingParamMap.get(key);
            if (existingParam != null) {
                // 对比更改处理，如果已存在参数，则对比并更新参数（检查是否有更改，有则记录到修订表中）
                newParam.setId(existingParam.getId());
                String details = getParameterChange(existingParam, newParam);
                // 更新参数
                bd.getBusinessDatabase()
                        .eq("id", newParam.getId())
                        .doUpdate(newParam);
                // A revision record is written only when at least one compared field changed, i.e.
                // when the change text is not empty.
                if(!details.isEmpty()) {
                    revisionRecords.add(new RevisionRecordPojo(targetTemplate.getTemplateName(),targetTemplate.getVersion(), newParam.getParameterNumber(), details,targetTemplate.getId(),existingParam.getId(),Timestamp.valueOf(LocalDateTime.now()),newParam.getId(),targetTemplate.getReturnNum()));
                }
            } else {
                // 新增处理，如果是新增参数，则插入参数并关联模板，修订表中记录为"新增"
                newParam.setId(null);
                bd.getBusinessDatabase().doInsert(newParam);
                TemplateAndParameterPojo relation = new TemplateAndParameterPojo();
                relation.setTemplateId(targetTemplate.getId());
                relation.setParameterId(newParam.getId());
                relationsToAdd.add(relation);
                // 记录到修订表
                revisionRecords.add(new RevisionRecordPojo(
                        targetTemplate.getTemplateName(),
                        targetTemplate.getVersion(),
                        newParam.getParameterNumber(),
                        "新增参数",
                        targetTemplate.getId(),
                        null,
                        Timestamp.valueOf(LocalDateTime.now()),
                        newParam.getId(),
                        targetTemplate.getReturnNum()
                ));
            }
        }
        // 批量插入关联关系
        if(!relationsToAdd.isEmpty()) {
            // The links and revision records are batched and written only after all rows are
            // processed, and only if there are any.
            bd.getBusinessDatabase().doBatchInsert(relationsToAdd);
        }
        // 批量插入修订记录
        if(!revisionRecords.isEmpty()) {
            bd.getBusinessDatabase().doBatchInsert(revisionRecords);
        }
        // The first imported sheet replaces the placeholder with "已完成导入：" plus its name; later
        // sheets append "、" and their name, so sheets A then B give "已完成导入：A、B".
        if("已完成导入：无".equals(problems.getHasImported().toString())){
            problems.setHasImported(new StringBuilder("已完成导入："));
            problems.getHasImported().append(templateName);
        }else{
            problems.getHasImported().append("、").append(templateName);
        }
        // The logged count is dataList.size(), i.e. every row of the sheet, whether it was matched
        // or new.
        log.info("Sheet '{}' 导入完成，共处理 {} 个参数", sheetName, dataList.size());
    }

    /**
     * These eleven field names fix the columns written by every export in this class; a new set is
     * built on each call.
     */
    private static Set<String> getIncludeColumnFieldNames() {
        Set<String> includeColumnFieldNames = new HashSet<>();
        includeColumnFieldNames.add("parameterNumber");
        includeColumnFieldNames.add("subsystemName");
        includeColumnFieldNames.add("parameterType");
        includeColumnFieldNames.add("partsName");
        includeColumnFieldNames.add("parameterName");
        includeColumnFieldNames.add("unit");
        includeColumnFieldNames.add("isNumber");
        includeColumnFieldNames.add("parameterSource");
        includeColumnFieldNames.add("numberOrFormula");
        includeColumnFieldNames.add("department");
        includeColumnFieldNames.add("remarks");
        return includeColumnFieldNames;
    }

    /**
     * Concatenates one change line per differing field in a fixed order; an empty result means the
     * eight compared fields are equal. parameterNumber, isNumber and remarks are not compared.
     */
    private String getParameterChange(ParameterPojo originalParameter, ParameterPojo updatedParameter) {
        return handleParameterChange("参数名", originalParameter.getParameterName(), updatedParameter.getParameterName()) +
                handleParameterChange("参数类型", originalParameter.getParameterType(), updatedParameter.getParameterType()) +
                handleParameterChange("子系统", originalParameter.getSubsystemName(), updatedParameter.getSubsystemName()) +
                handleParameterChange("部件名", originalParameter.getPartsName(), updatedParameter.getPartsName()) +
                handleParameterChange("单位名", originalParameter.getUnit(), updatedParameter.getUnit()) +
                handleParameterChange("参数来源", originalParameter.getParameterSource(), updatedParameter.getParameterSource()) +
                handleParameterChange("公式或编号", originalParameter.getNumberOrFormula(), updatedParameter.getNumberOrFormula()) +
                handleParameterChange("部门名", originalParameter.getDepartment(), updatedParameter.getDepartment());
    }

    /**
     * Objects.equals treats two nulls as equal, but null and "" are different, so a change from
     * null to "" still produces the "变更为空值" line. For example, unit "mm" to "m" gives "单位名: 'mm'
     * 变更为 'm'" followed by a newline.
     */
    private String handleParameterChange(String name, String originalParameter, String updatedParameter) {
        StringBuilder sb = new StringBuilder();
        if (!Objects.equals(originalParameter, updatedParameter)) {
            if (originalParameter != null && !originalParameter.isEmpty()) {
                if (updatedParameter != null && !updatedParameter.isEmpty()) {
                    sb.append(name).append(": '").append(originalParameter).append("' 变更为 '").append(updatedParameter).append("'\n");
                } else {
                    sb.append(name).append(": '").append(originalParameter).append("' 变更为 空值").append("\n");
                }
            }else{
                if (updatedParameter != null && !updatedParameter.isEmpty()) {
                    sb.append(name).append(": ").append("变更为: '").append(updatedParameter).append("' ").append("\n");
                }else{
                    sb.append(name).append(": ").append("变更为空值").append("\n");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void exportMultipleTemplates(HttpServletResponse response) {
        String fileName = "全部模板_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        try {
            setupResponseHeaders(response, fileName);
            // Every row with status COMPLETE is exported, and each row becomes its own sheet.
            List<TemplatePojo> templates = bd.getBusinessDatabase()
                    .eq("status","COMPLETE")
                    .doQuery(TemplatePojo.class);
            if (templates.isEmpty()) {
                // With no completed templates, the download is a single placeholder sheet with the
                // header row and one blank row.
                exportEmptyTemplate(response);
            } else {
                exportMultipleSheets(response, templates);
            }
        } catch (Exception e) {
            throw new CommonException("导出Excel失败: " + e.getMessage());
        }
    }

    /**
     * Applies the same encoding and no-cache headers as exportTemplate, before any content is
     * written.
     */
    private void setupResponseHeaders(HttpServletResponse response, String fileName) throws UnsupportedEncodingException {
        String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    private void exportEmptyTemplate(HttpServletResponse response) {
        try {
            List<ParameterPojo> list = new ArrayList<>();
            list.add(new ParameterPojo());
            // 使用EasyExcel写入
            EasyExcel.write(response.getOutputStream(), ParameterPojo.class)
                    .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                    .registerWriteHandler(new DescriptionWriteUtils(ParameterPojo.getFieldDescriptions()))
                    .includeColumnFieldNames(getIncludeColumnFieldNames())
                    .sheet("xxx")
                    .doWrite(list);
        } catch (Exception e) {
            throw new CommonException("导出空模板失败: " + e.getMessage());
        }
    }

    private void exportMultipleSheets(HttpServletResponse response, List<TemplatePojo> templates) {
        try {
            // 创建Excel写入器，设置每个sheet的样式
            ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream(), ParameterPojo.class)
                    .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                    .registerWriteHandler(new DescriptionWriteUtils(ParameterPojo.getFieldDescriptions()))
                    .includeColumnFieldNames(getIncludeColumnFieldNames())
                    .build();
            try {
                writeMultipleSheets(excelWriter, templates);
            } finally {
                // Closing in finally finishes the workbook on the response stream even when
                // writing a sheet throws.
                excelWriter.close();
            }
        } catch (Exception e) {
            throw new CommonException("导出多sheet模板失败: " + e.getMessage());
        }
    }

    private void writeMultipleSheets(ExcelWriter excelWriter, List<TemplatePojo> templates) {
        // Each template gets a sheet named after it, holding only the header row and one blank
        // row; its stored parameters are not loaded.
        for (TemplatePojo template : templates) {
            // 创建sheet（使用模板名称作为sheet名称）
            List<ParameterPojo> parameters = new ArrayList<>();
            parameters.add(new ParameterPojo());
            WriteSheet writeSheet = EasyExcel.writerSheet(template.getTemplateName()).build();
            excelWriter.write(parameters, writeSheet);
        }
    }
}
