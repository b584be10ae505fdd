/*
 * Tests the per-user saved sets and the analysis endpoints end to end, against the database the
 * endpoints write to. Each test builds its own data through the inherited helpers
 * completeTemplate, newUser, newModel and grant, then calls the endpoints and checks both the
 * response text and the rows behind it with direct jdbc queries. Model, analysis and chart sets
 * all live in yfsjglpt_common_parameter and differ only by common_type 1, 2 and 3. Several id
 * lookups expect exactly one row of a type per user, so the order of inserts within a test
 * matters.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonAndAnalysisTest extends EngineApiTest {

    /**
     * Picks one parameter id of the subsystem. LIMIT 1 takes any one row if there are several.
     * Spring's queryForObject throws if there are none, so a template that saved no parameter
     * fails here.
     */
    private String parameterIn(String subsystem) {
        return jdbc.queryForObject("SELECT id FROM yfsjglpt_model_parameter WHERE subsystem_name = ? LIMIT 1", String.class, subsystem);
    }

    /** An analysis set's vehicle scope: every list the page sends, empty but for the given ones. */
    private static Map<String, Object> scope(Map<String, Object> given) {
        // A HashMap, unlike the Map.of arguments, lets callers remove keys afterwards, as the test
        // that drops "plate" does.
        Map<String, Object> form = new java.util.HashMap<>();
        for (String list : List.of("modelName", "plate", "platform", "series", "projectName", "projectNumber", "emission", "combustionType")) {
            form.put(list, List.of());
        }
        // The default displacement range is 8 to 12. A caller can replace it by passing either
        // key.
        form.put("displacementMin", 8);
        form.put("displacementMax", 12);
        // putAll runs last so the given entries win. For example, modelName List.of("YC6K")
        // replaces the empty modelName list.
        form.putAll(given);
        return form;
    }

    @Test
    void modelAnalysisAndChartSetsAreSavedPerUser() {
        // A unique subsystem name makes parameterIn and the text checks below see only this test's
        // parameter.
        String subsystem = unique("润滑系统");
        completeTemplate(unique("润滑模板"), Map.of("subsystemName", subsystem, "parameterType", "性能参数", "partsName", "机油泵",
                "parameterName", "机油压力", "parameterSource", "数据平台手工录入", "department", "研发部"));
        String user = newUser(unique("分析员"), "d-rd");
        String parameter = parameterIn(subsystem);
        assertTrue(ok(get("/custom/common/getSystemAndPara", user)).toString().contains(subsystem));

        String name = unique("常用");
        ok(post("/custom/common/insertModelCommon", user, Map.of("commonName", name, "userId", user,
                "parameters", List.of(Map.of("parameterId", parameter, "isGlobal", 0)))));
        // Saving a second model set with the same commonName for the same user must be refused
        // with a non-empty error message.
        assertTrue(error(post("/custom/common/insertModelCommon", user, Map.of("commonName", name, "userId", user,
                "parameters", List.of(Map.of("parameterId", parameter, "isGlobal", 0))))).length() > 0);
        JsonNode models = ok(get("/custom/common/getModelCommon?userId=" + user, user));
        assertTrue(models.toString().contains("机油压力"), models.toString());
        // queryForObject needs exactly one common_type 1 row for this user, so this also proves
        // the refused duplicate stored nothing.
        String modelSet = jdbc.queryForObject("SELECT id FROM yfsjglpt_common_parameter WHERE create_by = ? AND common_type = 1", String.class, user);
        ok(post("/custom/common/updateModelCommon", user, Map.of("commonId", modelSet, "userId", user,
                "parameters", List.of(Map.of("parameterId", parameter, "isGlobal", 0)))));

        ok(post("/custom/common/insertAnalysisCommon", user, scope(Map.of("commonName", name + "分析", "userId", user, "modelName", List.of("YC6K")))));
        JsonNode analysis = ok(get("/custom/common/getAnalysisCommonParameter?userId=" + user, user));
        assertTrue(analysis.toString().contains(name + "分析"), analysis.toString());
        // This lookup runs before the second analysis set is inserted further down. With two
        // common_type 2 rows, queryForObject would throw.
        String analysisSet = jdbc.queryForObject("SELECT id FROM yfsjglpt_common_parameter WHERE create_by = ? AND common_type = 2", String.class, user);
        // The update passes a new name and swaps modelName from YC6K to YC4S. The next read checks
        // that the new scope was stored.
        ok(post("/custom/common/updateAnalysisCommon", user, scope(Map.of("commonId", analysisSet, "commonName", name + "改", "userId", user,
                "modelName", List.of("YC4S")))));
        assertTrue(ok(get("/custom/common/getAnalysisCommonParameter?userId=" + user, user)).toString().contains("YC4S"));
        // Removing "plate" checks that an analysis set can be saved when the request leaves out
        // one of the scope lists.
        Map<String, Object> withoutPlate = scope(Map.of("commonName", name + "无板块", "userId", user));
        withoutPlate.remove("plate");
        ok(post("/custom/common/insertAnalysisCommon", user, withoutPlate));
        assertTrue(ok(get("/custom/common/getAnalysisCommonParameter?userId=" + user, user)).toString().contains(name + "无板块"));

        ok(post("/custom/common/insertChartCommon", user, Map.of("commonName", name + "图表", "userId", user,
                "charts", List.of(Map.of("title", "压力对比", "chartType", "bar", "xaxis", "机型", "yaxis", List.of(parameter))))));
        JsonNode charts = ok(get("/custom/common/getChartCommonParameter?userId=" + user, user));
        assertTrue(charts.toString().contains("压力对比"), charts.toString());
        // This assumes a single chart set for the user, which holds because only one chart set has
        // been inserted.
        String chartSet = jdbc.queryForObject("SELECT id FROM yfsjglpt_common_parameter WHERE create_by = ? AND common_type = 3", String.class, user);
        ok(post("/custom/common/updateChartCommon", user, Map.of("commonId", chartSet, "commonName", name + "图表", "userId", user,
                "charts", List.of(Map.of("title", "压力趋势", "chartType", "line", "xaxis", "机型", "yaxis", List.of(parameter))))));
        assertTrue(ok(get("/custom/common/getChartCommonParameter?userId=" + user, user)).toString().contains("压力趋势"));
        // A 300-character title must be refused.
        assertTrue(error(post("/custom/common/updateChartCommon", user, Map.of("commonId", chartSet, "commonName", name + "新图表", "userId", user,
                "charts", List.of(Map.of("title", "长".repeat(300), "chartType", "line", "xaxis", "机型", "yaxis", List.of(parameter)))))).length() > 0);
        // After the refused update, the previous title and set name must still be stored, so a
        // failed update changes nothing.
        JsonNode kept = ok(get("/custom/common/getChartCommonParameter?userId=" + user, user));
        assertTrue(kept.toString().contains("压力趋势") && kept.toString().contains(name + "图表"), kept.toString());
    }

    @Test
    void analysisShowsTheParametersAndModelsAUserMaySee() {
        // Two templates are built in different subsystems. Only the first subsystem is granted to
        // the narrow user, so the second subsystem's parameter must stay out of that user's list.
        String subsystem = unique("冷却系统");
        String flow = unique("水泵流量");
        String hidden = unique("不可见");
        completeTemplate(unique("冷却模板"), Map.of("subsystemName", subsystem, "parameterType", "性能参数", "partsName", "水泵",
                "parameterName", flow, "parameterSource", "数据平台手工录入", "department", "研发部", "isNumber", "数值"));
        completeTemplate(unique("其他模板"), Map.of("subsystemName", unique("其他系统"), "parameterType", "性能参数", "partsName", "水泵",
                "parameterName", hidden, "parameterSource", "数据平台手工录入", "department", "研发部", "isNumber", "数值"));
        String number = unique("YC");
        String model = newModel("玉柴", number);
        // Every detail row of the model in this subsystem gets the value 88, which the report must
        // show later.
        jdbc.update("UPDATE engine_param_detail SET parameter_value = '88' WHERE engine_model_id = ? AND subsystem_name = ?", model, subsystem);
        String narrow = newUser(unique("窄权限"), "d-rd");
        // The grant covers only the path ending in the first subsystem.
        grant(narrow, 1, "玉柴发动机数据/" + subsystem);

        // ADMIN must see parameters from both subsystems.
        String all = ok(get("/custom/analysis/getAvailableParameters?userId=" + ADMIN, ADMIN)).toString();
        assertTrue(all.contains(flow) && all.contains(hidden), all);
        String visible = ok(get("/custom/analysis/getAvailableParameters?userId=" + narrow, narrow)).toString();
        assertTrue(visible.contains(flow), visible);
        assertFalse(visible.contains(hidden), visible);

        // The product number is unique, so the like-search by it returns exactly one model.
        JsonNode byName = ok(post("/custom/analysis/selectModelByLike", ADMIN, Map.of("productNumber", number)));
        assertEquals(1, byName.size());
        // newModel stores engineCapacity 12, so a range of 11 to 13 must include the model.
        assertTrue(ok(post("/custom/analysis/selectModelByLike", ADMIN, Map.of("engineCapacityMin", 11, "engineCapacityMax", 13))).toString().contains(number));
        // A range whose minimum is above its maximum must be refused.
        assertTrue(error(post("/custom/analysis/selectModelByLike", ADMIN, Map.of("engineCapacityMin", 13, "engineCapacityMax", 11))).length() > 0);

        String other = newModel("玉柴", unique("YC"));
        jdbc.update("UPDATE engine_param_detail SET parameter_value = '91.5' WHERE engine_model_id = ? AND subsystem_name = ?", other, subsystem);
        // The report body is the plain list of the two model ids. Each model's value, 88 and 91.5,
        // must appear in it.
        String report = ok(post("/custom/analysis/showReport", ADMIN, List.of(model, other))).toString();
        assertTrue(report.contains("88") && report.contains("91.5"), report);
    }
}
