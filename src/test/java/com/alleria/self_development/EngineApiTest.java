package com.alleria.self_development;

import java.util.List;
import java.util.Map;

/** Engine models over HTTP on COMPLETE templates, for the tests that need them. */
abstract class EngineApiTest extends TemplateApiTest {

    /** A COMPLETE template with the given parameters; returns its id. */
    @SafeVarargs
    protected final String completeTemplate(String name, Map<String, Object>... parameters) {
        String id = templateWith(name, parameters);
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", id);
        return id;
    }

    /** A new engine model of 玉柴 or 竞品, not distributed yet; returns its id. */
    protected String newModel(String ycOrOth, String productNumber) {
        ok(post("/custom/dataEntryEngineModel/insert", ADMIN, Map.of("loginUserId", ADMIN, "modelName", productNumber + "机型",
                "productNumber", productNumber, "ycOrOth", ycOrOth, "distributeStatus", "未分发", "engineCapacity", "12",
                "emission", "国六", "burnType", "柴油", "department", "研发部")));
        return jdbc.queryForObject("SELECT id FROM data_entry_engine_model WHERE product_number = ? AND is_delete = 0", String.class, productNumber);
    }

    /** The detail rows of a model that belong to the named parameter. */
    protected List<Map<String, Object>> details(String modelId, String parameterName) {
        return jdbc.queryForList("SELECT * FROM engine_param_detail WHERE engine_model_id = ? AND parameter_name = ?", modelId, parameterName);
    }

    /** The subsystem and the model of modelWithTwoParameters. */
    protected String subsystem;
    protected String model;

    /** A 玉柴 model over a COMPLETE template of a new subsystem with two manually entered parameters of one part. */
    protected void modelWithTwoParameters(String subsystemName, String part, String first, String second) {
        subsystem = unique(subsystemName);
        completeTemplate(unique("模板"), Map.of("subsystemName", subsystem, "parameterType", "结构参数", "partsName", part,
                "parameterName", first, "parameterSource", "数据平台手工录入", "department", "研发部"),
                Map.of("subsystemName", subsystem, "parameterType", "结构参数", "partsName", part,
                        "parameterName", second, "parameterSource", "数据平台手工录入", "department", "研发部"));
        model = newModel("玉柴", unique("YC"));
    }

    /** The id of the model's detail row of the named parameter of the subsystem. */
    protected String detail(String parameterName) {
        return details(model, parameterName).stream().filter(d -> subsystem.equals(d.get("subsystem_name")))
                .map(d -> (String) d.get("id")).findFirst().orElseThrow();
    }

    protected Map<String, Object> detailRow(String parameterName) {
        return jdbc.queryForMap("SELECT * FROM engine_param_detail WHERE id = ?", detail(parameterName));
    }
}
