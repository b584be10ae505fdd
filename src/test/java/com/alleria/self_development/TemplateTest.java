/*
 * Runs the template and parameter HTTP endpoints end to end as ADMIN and checks both the JSON
 * answers and the rows left in yfsjglpt_model_template, read through JdbcTemplate. Workbooks are
 * built in memory with EasyExcel, uploaded to the import endpoint, and exports are read back to
 * count their rows. Several tests set a template's status to COMPLETE straight in the database
 * before changing it again. The assertions then show that the change lands in a second version,
 * and the older one stays as it was. Template names come from unique(...), and the checks that
 * count rows by template name rely on that.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.utils.DescriptionWriteUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class TemplateTest extends TemplateApiTest {

    /**
     * Field names that EasyExcel may write; any other ParameterPojo field is left out of the
     * generated sheets. Set.of throws at class load if a name is listed twice.
     */
    private static final Set<String> COLUMNS = Set.of("parameterNumber", "subsystemName", "parameterType", "partsName",
            "parameterName", "unit", "isNumber", "parameterSource", "numberOrFormula", "department", "remarks");

    /**
     * The query must begin with "&" because it is appended right after the id. For example
     * "&pageSize=10" gives ...templateRowId=<id>&pageSize=10, and "" asks for every parameter
     * without a filter.
     */
    private JsonNode parameters(String templateId, String query) {
        return ok(get("/custom/parameter/getParameterByCondition?templateRowId=" + templateId + query, ADMIN));
    }

    /**
     * Only name, source, formula-or-number and department vary. The other constructor arguments
     * are fixed, so the import can tell good rows from bad ones only by those four values.
     */
    private static ParameterPojo row(String name, String source, String formulaOrNumber, String department) {
        return new ParameterPojo(null, "进气系统", "结构参数", "进气管", name, "mm", source, formulaOrNumber, department, null);
    }

    /**
     * Writes one sheet per map entry, numbered in the map's iteration order and named by its key.
     * Callers pass a LinkedHashMap so that the sheet order is predictable.
     */
    private static byte[] workbook(Map<String, List<ParameterPojo>> sheets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelWriter writer = EasyExcel.write(out, ParameterPojo.class).includeColumnFieldNames(COLUMNS)
                .registerWriteHandler(new DescriptionWriteUtils(ParameterPojo.getFieldDescriptions())).build();
        int index = 0;
        for (Map.Entry<String, List<ParameterPojo>> sheet : sheets.entrySet()) {
            writer.write(sheet.getValue(), EasyExcel.writerSheet(index++, sheet.getKey()).build());
        }
        // finish() completes and flushes the xlsx container; calling toByteArray before it would
        // return an incomplete file.
        writer.finish();
        return out.toByteArray();
    }

    /**
     * Returns the raw response rather than going through ok(...), so that callers can check either
     * the error with its errors list or a success message.
     */
    private JsonNode importWorkbook(byte[] workbook) {
        MultiValueMap<String, Object> fields = new LinkedMultiValueMap<>();
        fields.add("userId", ADMIN);
        return upload("/custom/template/import", ADMIN, "模板.xlsx", workbook, fields);
    }

    @Test
    void templatesAreCreatedListedRenamedAndDeleted() {
        String name = unique("冷却模板");
        ok(post("/custom/template/insertTemplate", ADMIN, Map.of("templateName", name, "userId", ADMIN)));
        // A second insert under the same name is refused with this exact message.
        assertEquals("已有同名版本，不允许新建模板", error(post("/custom/template/insertTemplate", ADMIN, Map.of("templateName", name, "userId", ADMIN))));
        String id = templateId(name, 1);

        JsonNode page = ok(get("/custom/template/getTemplateByCondition?templateName=" + name, ADMIN));
        assertEquals(1, page.path("count").asInt());
        assertEquals("管理员", page.path("result").get(0).path("createBy").asText());
        // Other templates can share the table, so only bounds are asserted: at least one match,
        // and no more than pageSize 2 rows in the result.
        JsonNode all = ok(get("/custom/template/getTemplateByCondition?pageNumber=1&pageSize=2", ADMIN));
        assertTrue(all.path("count").asInt() >= 1);
        assertTrue(all.path("result").size() <= 2);
        assertEquals(name, ok(get("/custom/template/getTemplateById?templateId=" + id, ADMIN)).path("templateName").asText());

        // Once the template is COMPLETE, the next maintenance call creates a second version
        // instead of editing in place, and getTemplateVersion then lists 2 entries.
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", id);
        ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", id, "userId", ADMIN,
                "parameterForms", List.of(Map.of("operation", "insert", "subsystemName", "冷却系统", "parameterType", "性能参数",
                        "partsName", "水泵", "parameterName", "水泵流量", "parameterSource", "TC分类表")))));
        assertEquals(2, ok(get("/custom/template/getTemplateVersion?templateRowId=" + id, ADMIN)).size());

        String renamed = unique("改名模板");
        ok(post("/custom/template/updateTemplate", ADMIN, Map.of("templateRowId", id, "templateName", renamed)));
        // The rename reaches both versions, so 2 rows carry the new name.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM yfsjglpt_model_template WHERE template_name = ?", Integer.class, renamed));
        // Deletion is refused because the template is no longer a draft.
        assertEquals("非草稿版本不允许删除", error(get("/custom/template/deleteTemplate?templateId=" + id, ADMIN)));

        // A fresh template is still a draft, so deleting it is allowed and leaves 0 rows under its
        // name.
        String draft = unique("草稿模板");
        ok(post("/custom/template/insertTemplate", ADMIN, Map.of("templateName", draft, "userId", ADMIN)));
        ok(get("/custom/template/deleteTemplate?templateId=" + templateId(draft, 1), ADMIN));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM yfsjglpt_model_template WHERE template_name = ?", Integer.class, draft));
    }

    @Test
    void workbooksImportCheckedRowsAndExportAgain() throws Exception {
        String good = unique("导入模板");
        String bad = unique("错误模板");
        Map<String, List<ParameterPojo>> sheets = new java.util.LinkedHashMap<>();
        // One good row for each source kind: a manual entry with a department, a TC table row with
        // a code, and a formula that uses 缸径, which is defined in the same sheet.
        sheets.put(good, List.of(row("缸径", "数据平台手工录入", null, "研发部"), row("缸心距", "TC分类表", "TC-001", null),
                row("缸面积", "公式计算", "π*(缸径/2)*(缸径/2)", null)));
        // Each bad row breaks exactly one rule: an unknown source, an unknown department and an
        // unbalanced formula. Its name must appear in the reported errors.
        sheets.put(bad, List.of(row("来源错", "人工", null, "研发部"), row("部门错", "数据平台手工录入", null, "不存在部"),
                row("公式错", "公式计算", "(缸径+", null)));
        JsonNode answer = importWorkbook(workbook(sheets));
        // The import as a whole reports 导入异常. Even so, the good sheet's template is stored with
        // all 3 parameters, while the bad sheet leaves no template row, so each sheet is checked
        // on its own.
        assertEquals("导入异常", error(answer));
        String errors = answer.path("data").path("errors").toString();
        assertTrue(errors.contains("来源错") && errors.contains("部门错") && errors.contains("公式错"), errors);

        String goodId = templateId(good, 1);
        JsonNode stored = parameters(goodId, "&pageSize=10");
        assertEquals(3, stored.path("count").asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM yfsjglpt_model_template WHERE template_name = ?", Integer.class, bad));

        byte[] filled = exchange(HttpMethod.GET, "/custom/template/export?templateRowId=" + goodId + "&templateEmpty=false", ADMIN, null, null).getBody();
        // With headRowNumber(1) the header row is skipped. The first returned row holds the field
        // descriptions, so 4 rows means 1 description row plus the 3 stored parameters.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(filled)).sheet().headRowNumber(1).doReadSync();
        assertEquals(ParameterPojo.getFieldDescriptions()[0], rows.get(0).get(0));
        assertEquals(4, rows.size());
        byte[] blank = exchange(HttpMethod.GET, "/custom/template/export?templateRowId=" + goodId + "&templateEmpty=true", ADMIN, null, null).getBody();
        // The empty export keeps only the description row, so 1 row is returned.
        assertEquals(1, EasyExcel.read(new ByteArrayInputStream(blank)).sheet().headRowNumber(1).doReadSync().size());
        byte[] multiple = exchange(HttpMethod.GET, "/custom/template/exportMultiple", ADMIN, null, null).getBody();
        assertTrue(EasyExcel.read(new ByteArrayInputStream(multiple)).build().excelExecutor().sheetList().size() >= 1);

        // The file exported from version 1 is imported again after marking it COMPLETE. It is
        // accepted and gives version 2 with the same 3 parameters, so the description row is not
        // stored as a parameter.
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", goodId);
        assertEquals("导入成功", importWorkbook(filled).path("message").asText());
        assertEquals(3, parameters(templateId(good, 2), "").path("count").asInt());
    }

    @Test
    void parametersArePagedFilteredAndMaintained() {
        String name = unique("排气模板");
        // Three parameters; the formula refers to 排气管直径, which is defined next to it.
        String id = templateWith(name, manual("排气管直径", "排气管"), manual("排气管长度", "排气管"), formula("排气管截面", "π*排气管直径"));
        // count is the total of 3 while result holds only the 2 rows of page 1, and a new template
        // reports DRAFT.
        JsonNode page = parameters(id, "&pageNumber=1&pageSize=2");
        assertEquals(3, page.path("count").asInt());
        assertEquals(2, page.path("result").size());
        assertEquals("DRAFT", page.path("status").asText());
        // The name filter matches part of a name: "长度" finds 排气管长度.
        assertEquals(1, parameters(id, "&parameterName=长度").path("count").asInt());

        JsonNode length = parameters(id, "&parameterName=长度").path("result").get(0);
        JsonNode section = parameters(id, "&parameterName=截面").path("result").get(0);
        // An update form is a full parameter form plus the id and parameterNumber of the existing
        // row. Here the name becomes 排气管总长.
        Map<String, Object> update = new HashMap<>(manual("排气管总长", "排气管"));
        update.put("parameterId", length.path("id").asText());
        update.put("parameterNumber", length.path("parameterNumber").asText());
        update.put("operation", "update");
        Map<String, Object> delete = new HashMap<>(formula("排气管截面", "π*排气管直径"));
        delete.put("parameterId", section.path("id").asText());
        delete.put("parameterNumber", section.path("parameterNumber").asText());
        delete.put("operation", "delete");
        // The update and the delete go in one request: 3 - 1 = 2 parameters remain, and the draft
        // is edited in place, so there is still 1 template row.
        ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", id, "userId", ADMIN, "parameterForms",
                List.of(update, delete))));
        assertEquals(2, parameters(id, "").path("count").asInt());
        assertEquals(1, parameters(id, "&parameterName=总长").path("count").asInt());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM yfsjglpt_model_template WHERE template_name = ?", Integer.class, name));

        // Maintaining a COMPLETE template returns version 2 and a new templateId. The new draft
        // holds the 2 copied parameters plus the inserted one, making 3, while the old version
        // keeps its 2.
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", id);
        JsonNode next = ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", id, "userId", ADMIN,
                "parameterForms", List.of(Map.of("operation", "insert", "subsystemName", "排气系统", "parameterType", "性能参数",
                        "partsName", "排气管", "parameterName", "排气温度", "parameterSource", "TC分类表")))));
        assertEquals(2, next.path("version").asInt());
        String newId = next.path("templateId").asText();
        assertEquals("DRAFT", parameters(newId, "").path("status").asText());
        assertEquals(3, parameters(newId, "").path("count").asInt());
        assertEquals(2, parameters(id, "").path("count").asInt());
        // The new version gets at least one revision record.
        assertTrue(jdbc.queryForObject("SELECT COUNT(*) FROM yfsjglpt_model_revision_record WHERE template_id = ?", Integer.class, newId) >= 1);
        Map<String, Object> late = new HashMap<>(manual("排气背压", "排气管"));
        late.put("operation", "insert");
        // The superseded version now refuses edits and points the user to the latest version.
        assertEquals("该模板不可修改，请修改最新版本", error(post("/custom/parameter/maintenanceParameters", ADMIN,
                Map.of("templateRowId", id, "userId", ADMIN, "parameterForms", List.of(late)))));
    }

    @Test
    void maintenanceRefusesBadFormulasAndMissingDepartments() {
        String id = templateWith(unique("规则模板"), manual("直径", "管"));
        // Each string breaks the formula syntax once: an unclosed bracket, a doubled operator, a
        // doubled decimal point, Π in place of π, empty text, and a number written directly before
        // a bracket.
        for (String bad : new String[]{"(直径+1", "直径**2", "1..5*直径", "Π*直径", "", "2(直径+1)"}) {
            Map<String, Object> form = new HashMap<>(formula("面积", bad));
            form.put("operation", "insert");
            assertTrue(error(post("/custom/parameter/maintenanceParameters", ADMIN,
                    Map.of("templateRowId", id, "userId", ADMIN, "parameterForms", List.of(form)))).contains("公式格式错误"), bad);
        }
        Map<String, Object> noDepartment = new HashMap<>(manual("长度", "管"));
        noDepartment.remove("department");
        noDepartment.put("operation", "insert");
        // The message names the parameter whose department is missing.
        assertEquals("参数'长度'部门不能为空", error(post("/custom/parameter/maintenanceParameters", ADMIN,
                Map.of("templateRowId", id, "userId", ADMIN, "parameterForms", List.of(noDepartment)))));
        // None of the rejected inserts was stored, so only the original parameter remains.
        assertEquals(1, parameters(id, "").path("count").asInt());
        // A minus sign before a bracketed group is valid, and this insert must succeed.
        Map<String, Object> negatedGroup = new HashMap<>(formula("负面积", "-(直径+1)*2"));
        negatedGroup.put("operation", "insert");
        ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", id, "userId", ADMIN, "parameterForms", List.of(negatedGroup))));
    }
}
