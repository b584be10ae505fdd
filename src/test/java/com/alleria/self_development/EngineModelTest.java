/*
 * Covers the engine model lifecycle over HTTP. It checks creation from COMPLETE templates, paged
 * queries and their error messages, synchronizing a model after its template gains a parameter,
 * soft deletion, and import from an Excel sheet. Models come from newModel and templates from
 * completeTemplate. Detail rows are checked through details(), filtered to the test's own unique
 * subsystem because other templates may add rows of the same parameter name.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alleria.self_development.controller.request.DataEntryEngineModelExcel;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class EngineModelTest extends EngineApiTest {

    @Test
    void modelsAreCreatedPagedSynchronizedAndDeleted() {
        String subsystem = unique("机体");
        String template = completeTemplate(unique("机体模板"), Map.of("subsystemName", subsystem, "parameterType", "结构参数",
                "partsName", "缸体", "parameterName", "缸径", "parameterSource", "数据平台手工录入", "department", "研发部"));
        String number = unique("YC");
        String yc = newModel("玉柴", number);
        String other = newModel("竞品", unique("OTH"));
        // A model's stored parameter_num must equal the number of detail rows created for it.
        assertEquals(jdbc.queryForObject("SELECT parameter_num FROM data_entry_engine_model WHERE id = ?", Integer.class, yc),
                jdbc.queryForObject("SELECT COUNT(*) FROM engine_param_detail WHERE engine_model_id = ?", Integer.class, yc));
        // Models of either ycOrOth value get a detail row from the COMPLETE template.
        assertEquals(1, details(yc, "缸径").stream().filter(d -> subsystem.equals(d.get("subsystem_name"))).count());
        assertEquals(1, details(other, "缸径").stream().filter(d -> subsystem.equals(d.get("subsystem_name"))).count());
        // A second insert with an existing productNumber is refused with this message.
        assertEquals("请检查该型号是否已经存在", error(post("/custom/dataEntryEngineModel/insert", ADMIN,
                Map.of("loginUserId", ADMIN, "productNumber", number, "ycOrOth", "玉柴"))));

        JsonNode page = ok(post("/custom/dataEntryEngineModel/selectByPage", ADMIN, Map.of("loginUserId", ADMIN, "ycOrOth", "玉柴",
                "productNumber", number, "page", 1, "size", 10)));
        assertEquals(1, page.path("totalCount").asInt());
        assertEquals(yc, page.path("list").get(0).path("id").asText());
        // Filtering the same number under the other ycOrOth value finds nothing.
        assertEquals(0, ok(post("/custom/dataEntryEngineModel/selectByPage", ADMIN, Map.of("loginUserId", ADMIN, "ycOrOth", "竞品",
                "productNumber", number, "page", 1, "size", 10))).path("totalCount").asInt());
        assertTrue(ok(get("/custom/dataEntryEngineModel/selectVersionByPage?userId=" + ADMIN, ADMIN)).path("totalCount").asInt() >= 2);
        // A page request with no ycOrOth is refused as an invalid condition.
        assertEquals("无效的查询条件", error(post("/custom/dataEntryEngineModel/selectByPage", ADMIN, Map.of("loginUserId", ADMIN, "page", 1, "size", 10))));
        // An unknown department combined with a responsible person yields the not-found message.
        assertEquals("没有找到该责任人", error(post("/custom/dataEntryEngineModel/selectByPage", ADMIN, Map.of("loginUserId", ADMIN, "ycOrOth", "玉柴",
                "department", unique("无此部门"), "resPerson", "张三", "page", 1, "size", 10))));

        // The manual row is copied into a HashMap so the subsystem, the operation and a different
        // parameterSource can be added.
        Map<String, Object> added = new HashMap<>(manual("缸心距", "缸体"));
        added.put("subsystemName", subsystem);
        added.put("operation", "insert");
        added.put("parameterSource", "TC系统");
        // Inserting a parameter through maintenanceParameters returns the id of a new template,
        // which the sync below relies on.
        String next = ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", template, "userId", ADMIN,
                "parameterForms", List.of(added)))).path("templateId").asText();
        // The new template is set COMPLETE before synchronizing, the same status completeTemplate
        // gives templates.
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", next);
        // Synchronizing returns the model's new version number: 2 after one change.
        int version = ok(get("/custom/dataEntryEngineModel/synchronizeParams?modelId=" + yc + "&userId=" + ADMIN, ADMIN)).asInt();
        assertEquals(2, version);
        Map<String, Object> synced = details(yc, "缸心距").stream().filter(d -> subsystem.equals(d.get("subsystem_name"))).findFirst().orElseThrow();
        // Arrays.asList accepts nulls where List.of would throw, so a missing column value shows
        // up as an assertion failure.
        assertEquals(List.of(1, ADMIN, 2), java.util.Arrays.asList(synced.get("version_status"), synced.get("created_by"), synced.get("is_distributed_res")));
        ok(get("/custom/dataEntryEngineModel/synchronizeParams?modelId=" + other + "&userId=" + ADMIN, ADMIN));
        Map<String, Object> competitor = details(other, "缸心距").stream().filter(d -> subsystem.equals(d.get("subsystem_name"))).findFirst().orElseThrow();
        // On the other ycOrOth model, the synced row is stored as manually entered even though the
        // parameter was added with "TC系统", and both distribution flags stay 0.
        assertEquals(List.of("数据平台手工录入", 0, 0), java.util.Arrays.asList(competitor.get("parameter_source"), competitor.get("is_distributed_res"), competitor.get("is_distributed_filled")));
        // The version list is converted to a Set, so the check ignores order and duplicates.
        assertEquals(java.util.Set.of(1, 2), json.convertValue(ok(get("/custom/engineParamDetailPojo/selectVersionList?modelId=" + yc, ADMIN)), java.util.Set.class));

        ok(get("/custom/dataEntryEngineModel/delete?modelId=" + other, ADMIN));
        // Deletion is soft and only sets is_delete to 1.
        assertEquals(1, jdbc.queryForObject("SELECT is_delete FROM data_entry_engine_model WHERE id = ?", Integer.class, other));
        // Setting distribute_status to 1 directly makes the next delete be refused.
        jdbc.update("UPDATE data_entry_engine_model SET distribute_status = 1 WHERE id = ?", yc);
        assertEquals("机型已分发，无法删除", error(get("/custom/dataEntryEngineModel/delete?modelId=" + yc, ADMIN)));
    }

    @Test
    void modelsImportFromTheExportedSheet() throws Exception {
        completeTemplate(unique("导入模板"), manual("缸径", "缸体"));
        byte[] sheet = exchange(HttpMethod.GET, "/custom/dataEntryEngineModel/excelExport", ADMIN, null, null).getBody();
        // headRowNumber(0) makes EasyExcel return the header row as data, so row 0 holds the
        // column titles.
        List<Map<Integer, String>> head = EasyExcel.read(new ByteArrayInputStream(sheet)).sheet().headRowNumber(0).doReadSync();
        assertTrue(head.get(0).containsValue("产品型号") || head.toString().contains("型号"), head.toString());

        String first = unique("IMP");
        String second = unique("IMP");
        String existing = unique("IMP");
        newModel("玉柴", existing);
        // Two new product numbers in one sheet must both be imported.
        ok(importModels(model(first), model(second)));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM data_entry_engine_model WHERE product_number IN (?, ?)", Integer.class, first, second));
        // A product number that already exists makes the import fail with the duplicate message.
        assertTrue(error(importModels(model(existing))).contains("该型号是否已经存在"));
    }

    /**
     * Writes the rows to an in-memory xlsx with the DataEntryEngineModelExcel columns. It then
     * uploads the sheet as a file together with the userId and ycOrOt form fields.
     */
    private JsonNode importModels(DataEntryEngineModelExcel... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out, DataEntryEngineModelExcel.class).sheet("机型").doWrite(List.of(rows));
        MultiValueMap<String, Object> fields = new LinkedMultiValueMap<>();
        fields.add("userId", ADMIN);
        fields.add("ycOrOt", "玉柴");
        return upload("/custom/dataEntryEngineModel/excelImport", ADMIN, "机型.xlsx", out.toByteArray(), fields);
    }

    /**
     * Only productNumber and modelName are filled in; every other column stays empty.
     */
    private static DataEntryEngineModelExcel model(String productNumber) {
        DataEntryEngineModelExcel row = new DataEntryEngineModelExcel();
        row.setProductNumber(productNumber);
        row.setModelName(productNumber + "机型");
        return row;
    }
}
