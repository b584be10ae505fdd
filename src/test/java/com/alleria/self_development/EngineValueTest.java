package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class EngineValueTest extends EngineApiTest {

    @Test
    void workIsDistributedToResponsiblePersonsAndFillers() {
        modelWithTwoParameters("曲柄连杆", "曲轴", "主轴颈直径", "连杆长度");
        String responsible = newUser(unique("责任人"), "d-rd");
        String filler = newUser(unique("填写人"), "d-rd");

        ok(post("/custom/engineParamDetailPojo/updateDept", ADMIN, Map.of("modelId", model,
                "list", List.of(Map.of("paramId", detail("连杆长度"), "department", "试验部")))));
        assertEquals("试验部", detailRow("连杆长度").get("department"));
        // An empty department list is refused with this message.
        assertTrue(error(post("/custom/engineParamDetailPojo/updateDept", ADMIN, Map.of("modelId", model, "list", List.of()))).contains("部门列表不能为空"));

        // Assigning a responsible person to both rows sets is_distributed_res to 1 on each row and
        // the model's distribute_status to 3.
        ok(post("/custom/todoTaskPojo/createResPerson?userID=" + ADMIN, ADMIN, List.of(
                Map.of("id", detail("主轴颈直径"), "resPersonId", responsible, "engineModelId", model),
                Map.of("id", detail("连杆长度"), "resPersonId", responsible, "engineModelId", model))));
        assertEquals(1, detailRow("主轴颈直径").get("is_distributed_res"));
        assertEquals(3, jdbc.queryForObject("SELECT distribute_status FROM data_entry_engine_model WHERE id = ?", Integer.class, model));
        JsonNode todos = ok(post("/custom/todoTaskPojo/selectByresPersonTodoPage", responsible, Map.of("personId", responsible, "page", 1, "size", 10)));
        assertEquals("任务分解", todos.path("list").get(0).path("dataType").asText());
        assertTrue(ok(post("/custom/todoTaskPojo/selectByPageByCreate", ADMIN, Map.of("createdById", ADMIN, "page", 1, "size", 100))).toString().contains(model));

        ok(post("/custom/engineParamDetailPojo/updateToInsertFiledBy?userID=" + responsible, responsible, List.of(
                Map.of("id", detail("主轴颈直径"), "engineModelId", model, "filledBy", filler))));
        assertEquals(filler, detailRow("主轴颈直径").get("filled_by"));
        JsonNode fillerTodos = ok(post("/custom/todoTaskPojo/selectByresPersonTodoPage", filler, Map.of("personId", filler, "page", 1, "size", 10)));
        assertEquals("数据维护", fillerTodos.path("list").get(0).path("dataType").asText());
        String fillerTodo = fillerTodos.path("list").get(0).path("id").asText();
        assertTrue(ok(get("/custom/engineParamDetailPojo/selectParamListAndModelForFilledBy?modelID=" + model + "&userID=" + filler, filler))
                .toString().contains("曲轴"));
        // Registering the responsible person for the subsystem and department makes them show up
        // in the type 1 person lookup.
        ok(post("/custom/responsible/saveResponsiblePerson", ADMIN, Map.of("departmentId", "d-rd", "department", "研发部",
                "userId", responsible, "subsystem", subsystem)));
        assertTrue(ok(get("/custom/engineParamDetailPojo/selectPersonoByType?subSystem=" + subsystem + "&dept=研发部&type=1", ADMIN))
                .toString().contains(responsible));

        // A rejection by the filler resets is_distributed_filled to 0, so the row can be assigned
        // again.
        ok(post("/custom/todoTaskPojo/rejectTodo", filler, Map.of("todoId", fillerTodo, "fillerId", filler)));
        assertEquals(0, detailRow("主轴颈直径").get("is_distributed_filled"));
        ok(post("/custom/engineParamDetailPojo/updateToInsertFiledBy?userID=" + responsible, responsible, List.of(
                Map.of("id", detail("主轴颈直径"), "engineModelId", model, "filledBy", filler))));
        String again = ok(post("/custom/todoTaskPojo/selectByresPersonTodoPage", filler, Map.of("personId", filler, "page", 1, "size", 10)))
                .path("list").get(0).path("id").asText();
        // Skipping approval sets the row's version_status to 0.
        ok(post("/custom/todoTaskPojo/skipApproval", responsible, Map.of("todoId", again, "fillerId", filler)));
        assertEquals(0, detailRow("主轴颈直径").get("version_status"));
        assertTrue(ok(post("/custom/todoTaskPojo/selectByresPersonCompletedPage", responsible, Map.of("personId", responsible, "page", 1, "size", 10)))
                .path("list").isArray());
        // Without fillerId, skipApproval fails with "参数错误".
        assertEquals("参数错误", error(post("/custom/todoTaskPojo/skipApproval", responsible, Map.of("todoId", again))));
    }

    @Test
    void fillersEnterValuesDirectlyAndThroughExcel() throws Exception {
        modelWithTwoParameters("曲柄连杆", "曲轴", "主轴颈直径", "连杆长度");
        String filler = newUser(unique("填写人"), "d-rd");
        // The filler is set on both rows by SQL, which skips the distribution steps the first test
        // covers.
        jdbc.update("UPDATE engine_param_detail SET filled_by = ?, is_distributed_filled = 1 WHERE engine_model_id = ? AND subsystem_name = ?", filler, model, subsystem);

        // A value entered through updateParamValue goes into minor_version. parameter_value stays
        // null and version_status becomes 1.
        ok(post("/custom/engineParamDetailPojo/updateParamValue?userID=" + filler, filler,
                List.of(Map.of("id", detail("主轴颈直径"), "parameterValue", "110", "operation", "UPDATE"))));
        Map<String, Object> entered = detailRow("主轴颈直径");
        assertEquals("110", entered.get("minor_version"));
        assertEquals(null, entered.get("parameter_value"));
        assertEquals(1, entered.get("version_status"));

        JsonNode tree = ok(get("/custom/engineParamDetailPojo/selectParamList?modelID=" + model + "&userId=" + ADMIN, ADMIN));
        assertTrue(tree.has(subsystem), tree.toString());
        assertTrue(ok(get("/custom/engineParamDetailPojo/selectParamListAndModel?modelID=" + model + "&userId=" + ADMIN, ADMIN)).toString().contains(subsystem));
        // Both parameters are 结构参数 of the subsystem, so two values come back.
        assertEquals(2, ok(post("/custom/engineParamDetailPojo/selectValueByParam", ADMIN, Map.of("engineModelID", model,
                "subsystemName", subsystem, "parameterType", "结构参数"))).size());
        // subsystemParts entries join the subsystem and the part with a hyphen.
        assertTrue(ok(post("/custom/engineParamDetailPojo/selectValueByMoreParam", ADMIN, Map.of("engineModelID", model,
                "subsystemParts", List.of(subsystem + "-曲轴")))).toString().contains("主轴颈直径"));

        byte[] exported = exchange(HttpMethod.GET, "/custom/engineParamDetailPojo/excelExport?engineModelID=" + model + "&userId=" + filler, filler, null, null).getBody();
        Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exported));
        Sheet sheet = workbook.getSheetAt(0);
        // -1 marks that no header cell containing 参数值 has been found yet. If several cells match,
        // the last one wins.
        int valueColumn = -1;
        for (Cell cell : sheet.getRow(0)) {
            if (cell.getStringCellValue().contains("参数值")) {
                valueColumn = cell.getColumnIndex();
            }
        }
        boolean edited = false;
        // Every row whose string cell reads 连杆长度 gets 210 written into the value column.
        // createCell replaces any cell already there.
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.STRING && "连杆长度".equals(cell.getStringCellValue())) {
                    row.createCell(valueColumn).setCellValue("210");
                    edited = true;
                }
            }
        }
        // The message dumps the exported sheet, so a layout change can be seen when the column or
        // row is not found.
        assertTrue(edited && valueColumn >= 0, EasyExcel.read(new ByteArrayInputStream(exported)).sheet().doReadSync().toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        MultiValueMap<String, Object> fields = new LinkedMultiValueMap<>();
        fields.add("userId", filler);
        fields.add("modelId", model);
        ok(upload("/custom/engineParamDetailPojo/excelImport", filler, "参数值.xlsx", out.toByteArray(), fields));
        // A value imported from the sheet lands in minor_version, the same as a value entered
        // directly.
        assertEquals("210", detailRow("连杆长度").get("minor_version"));
    }
}
