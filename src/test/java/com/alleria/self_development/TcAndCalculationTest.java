/*
 * Covers the scheduled formula calculation over engine parameter values, and the Tc data queries
 * and exports. Each test completes a template with parameters and creates an engine model. It then
 * writes values straight into engine_param_detail, runs the timer or calls the endpoints, and
 * checks the stored values, query answers and workbook cells. Subsystem and parameter names come
 * from unique, so runs on the shared database don't mix.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alleria.self_development.job.ParameterValueCalculationTimer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class TcAndCalculationTest extends EngineApiTest {

    /**
     * The scheduled bean is called directly instead of waiting for its schedule.
     */
    @Autowired
    private ParameterValueCalculationTimer timer;

    /**
     * With no formula it builds a hand-entered parameter with a department. With a formula it
     * builds a computed parameter whose numberOrFormula holds the expression and which has no
     * department. Both sit on part 缸套 as performance parameters.
     */
    private static Map<String, Object> param(String subsystem, String name, String source, String formula) {
        return formula == null
                ? Map.of("subsystemName", subsystem, "parameterType", "性能参数", "partsName", "缸套", "parameterName", name,
                        "parameterSource", source, "department", "研发部", "isNumber", "数值")
                : Map.of("subsystemName", subsystem, "parameterType", "性能参数", "partsName", "缸套", "parameterName", name,
                        "parameterSource", source, "numberOrFormula", formula, "isNumber", "数值");
    }

    /**
     * Sets the value on the detail row the model already holds for this parameter. If no row
     * matches, nothing changes and no error is raised.
     */
    private void setValue(String model, String subsystem, String name, String value) {
        jdbc.update("UPDATE engine_param_detail SET parameter_value = ? WHERE engine_model_id = ? AND subsystem_name = ? AND parameter_name = ?",
                value, model, subsystem, name);
    }

    /**
     * Maps each parameter name to its value. A JSON null stays a Java null, which HashMap accepts,
     * so a missing value is not read as the text "null".
     */
    private Map<String, String> values(String model, String subsystem) {
        JsonNode rows = ok(post("/custom/engineParamDetailPojo/selectValueByParam", ADMIN, Map.of("engineModelID", model,
                "subsystemName", subsystem, "parameterType", "性能参数")));
        Map<String, String> values = new java.util.HashMap<>();
        rows.forEach(row -> values.put(row.path("parameterName").asText(), row.path("parameterValue").isNull() ? null : row.path("parameterValue").asText()));
        return values;
    }

    @Test
    void theDailyRunComputesFormulasFromEnteredValues() {
        String subsystem = unique("缸套系统");
        String a = unique("甲值");
        String b = unique("乙值");
        String c = unique("积");
        // 圆面积 is listed before c, the value it depends on, so the result must not hinge on the
        // order of declaration. 算不出 refers to 未填值, which never gets a value.
        completeTemplate(unique("公式模板"), param(subsystem, a, "数据平台手工录入", null), param(subsystem, b, "数据平台手工录入", null),
                param(subsystem, "未填值", "数据平台手工录入", null),
                param(subsystem, "圆面积", "公式计算", "π*" + c + "*" + c),
                param(subsystem, c, "公式计算", a + "*" + b),
                param(subsystem, "算不出", "公式计算", a + "*未填值"),
                param(subsystem, "差", "公式计算", a + "-" + b));
        String model = newModel("玉柴", unique("YC"));
        // a = 2 and b = -3. 算不出 starts with an old value so that skipping it can be seen.
        setValue(model, subsystem, a, "2");
        setValue(model, subsystem, b, "-3");
        setValue(model, subsystem, "算不出", "旧值");

        timer.dailyCalculate();

        Map<String, String> values = values(model, subsystem);
        // c = 2 * -3 = -6 and 差 = 2 - (-3) = 5, each with two decimals. 圆面积 = π * -6 * -6 = 36π,
        // about 113.10. 算不出 keeps its old value because one of its inputs is empty.
        assertEquals("-6.00", values.get(c));
        assertEquals("5.00", values.get("差"));
        assertEquals(String.format("%.2f", Math.PI * 36), values.get("圆面积"));
        assertEquals("旧值", values.get("算不出"));
    }

    @Test
    void convertMapSeedsOnlyEnteredValues() {
        com.alleria.self_development.domain.view.CalculationParameterView entered = new com.alleria.self_development.domain.view.CalculationParameterView();
        entered.setParameterName("A");
        entered.setModelId("m1");
        entered.setParameterValue("2");
        entered.setParameterSource("数据平台手工录入");
        com.alleria.self_development.domain.view.CalculationParameterView formula = new com.alleria.self_development.domain.view.CalculationParameterView();
        formula.setParameterName("C");
        formula.setModelId("m1");
        formula.setParameterValue("9");
        formula.setParameterSource("公式计算");
        // convertMap keys by parameter name, then by model id, and seeds only hand-entered rows. C
        // is left out even though it holds 9. A null list gives an empty map.
        Map<String, Map<String, String>> map = ParameterValueCalculationTimer.convertMap(List.of(entered, formula));
        assertEquals(Map.of("A", Map.of("m1", "2")), map);
        assertTrue(ParameterValueCalculationTimer.convertMap(null).isEmpty());
    }

    @Test
    void tcDataOfTwoModelsIsComparedAndExported() throws Exception {
        String subsystem = unique("缸盖系统");
        // One hand-entered parameter and one whose source is TC分类表 share the subsystem.
        completeTemplate(unique("缸盖模板"), param(subsystem, "缸盖高度", "数据平台手工录入", null), param(subsystem, "缸盖重量", "TC分类表", null));
        String first = newModel("玉柴", unique("YC"));
        String second = newModel("玉柴", unique("YC"));
        setValue(first, subsystem, "缸盖高度", "120");
        setValue(second, subsystem, "缸盖高度", "135");
        // Each subsystemParts entry joins a subsystem and a part with a hyphen. A bare subsystem
        // is refused with the query-condition error, as checked below.
        List<String> parts = List.of(subsystem + "-缸套");

        JsonNode one = ok(post("/custom/tcDataQuery/tcDataSelectByVersion", ADMIN, Map.of("userID", ADMIN, "engineModelID", first,
                "subsystemParts", parts, "parameterVersion", "1")));
        assertTrue(one.toString().contains("120"), one.toString());
        assertTrue(ok(post("/custom/tcDataQuery/tcDataSelectByVersion", ADMIN, Map.of("userID", ADMIN, "engineModelID", second,
                "subsystemParts", parts, "parameterVersion", "1"))).toString().contains("135"));
        assertTrue(error(post("/custom/tcDataQuery/tcDataSelectByVersion", ADMIN, Map.of("userID", ADMIN, "engineModelID", first,
                "subsystemParts", List.of(subsystem), "parameterVersion", "1"))).contains("查询条件异常"));
        assertTrue(ok(post("/custom/tcDataQuery/tcDataSelectByPartsNames", ADMIN, Map.of("userID", ADMIN, "engineModelID", first,
                "subsystemParts", parts))).toString().contains("缸盖高度"));
        assertTrue(ok(post("/custom/tcDataQuery/tcDataSelectAllByPartsNameBack", ADMIN, Map.of("userID", ADMIN, "engineModelID", first,
                "subsystemParts", parts))).toString().contains("120"));

        // The comparison of both models must carry both heights, 120 and 135.
        String rows = comparisonExport(parts, first, second);
        assertTrue(rows.contains("120") && rows.contains("135"), rows);
    }

    @Test
    void theExportShowsWhatTheQueryByPartsNamesRead() {
        String subsystem = unique("活塞系统");
        completeTemplate(unique("活塞模板"), param(subsystem, "活塞高度", "数据平台手工录入", null));
        String model = newModel("玉柴", unique("YC"));
        setValue(model, subsystem, "活塞高度", "88");
        List<String> parts = List.of(subsystem + "-缸套");
        // Only the by-parts-names query runs before this export, and the export must still show
        // the value that query read.
        ok(post("/custom/tcDataQuery/tcDataSelectByPartsNames", ADMIN, Map.of("userID", ADMIN, "engineModelID", model, "subsystemParts", parts)));
        String rows = comparisonExport(parts, model);
        assertTrue(rows.contains("88"), rows);
    }

    /** The rows of the comparison workbook of the models at version 1, from what their queries cached. */
    private String comparisonExport(List<String> parts, String... models) {
        // One entry per model, each at parameterVersion 1.
        List<Map<String, String>> modelIds = java.util.Arrays.stream(models).map(m -> Map.of("modelId", m, "parameterVersion", "1")).collect(java.util.stream.Collectors.toList());
        byte[] xlsx = exchange(HttpMethod.POST, "/custom/tcDataQuery/modelComparisonExport", ADMIN, Map.of("userID", ADMIN,
                "modelIds", modelIds, "subsystemParts", parts), org.springframework.http.MediaType.APPLICATION_JSON).getBody();
        // headRowNumber(0) keeps the first row as data, so header cells are in the string as well.
        return EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().headRowNumber(0).doReadSync().toString();
    }

    @Test
    void theTwoTcTablesAreExported() {
        byte[] partsTable = exchange(HttpMethod.POST, "/custom/tcDataQuery/syncA", ADMIN, null, null).getBody();
        String parts = EasyExcel.read(new ByteArrayInputStream(partsTable)).sheet().doReadSync().toString();
        // Each workbook is checked for cell values known to be in the seeded tables.
        assertTrue(parts.contains("K1000-1002001") && parts.contains("气缸体"), parts);
        byte[] attributeTable = exchange(HttpMethod.POST, "/custom/tcDataQuery/syncB", ADMIN, null, null).getBody();
        String attributes = EasyExcel.read(new ByteArrayInputStream(attributeTable)).sheet().doReadSync().toString();
        assertTrue(attributes.contains("缸径") && attributes.contains("129"), attributes);
    }
}
