package com.alleria.self_development;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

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

    protected static List<JsonNode> list(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).collect(Collectors.toList());
    }
}
