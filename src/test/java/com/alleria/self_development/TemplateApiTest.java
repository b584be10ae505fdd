/*
 * Gives approval and template tests the helpers to create templates over HTTP and to build
 * parameter forms. It also reads template ids and approval node orders straight from the database.
 * templateWith inserts a template, finds its id by name and version 1, then posts every parameter
 * with operation insert.
 */
package com.alleria.self_development;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Templates and parameters made over HTTP, for the tests that need them. */
abstract class TemplateApiTest extends ApiTest {

    /**
     * Shared with subclasses for direct reads and writes.
     */
    @Autowired
    protected JdbcTemplate jdbc;

    /** A DRAFT template with parameters inserted through maintenanceParameters; returns its id. */
    @SafeVarargs
    protected final String templateWith(String name, Map<String, Object>... parameters) {
        ok(post("/custom/template/insertTemplate", ADMIN, Map.of("templateName", name, "userId", ADMIN)));
        // The name must be unique at version 1, because queryForObject throws when it finds no row
        // or more than one.
        String id = templateId(name, 1);
        List<Map<String, Object>> forms = new ArrayList<>();
        for (Map<String, Object> parameter : parameters) {
            // Copies each map before adding operation, since maps built with Map.of are immutable
            // and put would throw.
            Map<String, Object> form = new HashMap<>(parameter);
            form.put("operation", "insert");
            forms.add(form);
        }
        ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", id, "userId", ADMIN, "parameterForms", forms)));
        return id;
    }

    /**
     * A hand-entered structural parameter of 进气系统 on the given part.
     */
    protected static Map<String, Object> manual(String name, String part) {
        return Map.of("subsystemName", "进气系统", "parameterType", "结构参数", "partsName", part, "parameterName", name,
                "parameterSource", "数据平台手工录入", "department", "研发部", "isNumber", "数值");
    }

    protected static Map<String, Object> formula(String name, String formula) {
        return Map.of("subsystemName", "进气系统", "parameterType", "结构参数", "partsName", "进气管", "parameterName", name,
                "parameterSource", "公式计算", "numberOrFormula", formula, "isNumber", "数值");
    }

    /** The node orders of an approval flow by node name. */
    protected Map<String, Integer> nodeOrders(String flowId) {
        Map<String, Integer> orders = new HashMap<>();
        // The cast to Integer assumes the driver returns node_order as an Integer; any other
        // numeric type would throw ClassCastException.
        jdbc.queryForList("SELECT node_name, node_order FROM approval_config WHERE approval_id = ?", flowId)
                .forEach(row -> orders.put((String) row.get("node_name"), (Integer) row.get("node_order")));
        return orders;
    }

    protected String templateId(String name, int version) {
        return jdbc.queryForObject("SELECT id FROM yfsjglpt_model_template WHERE template_name = ? AND version = ?", String.class, name, version);
    }
}
