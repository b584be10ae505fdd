/*
 * Checks two things on the dataEntry endpoints. First, the runtime context the test endpoint
 * reports for a logged-in user. Second, that the template and parameter queries match on parts of
 * names and types. The rows these queries search are inserted by SQL beforehand.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class extends ApiTest directly rather than EngineApiTest, so it injects its own
 * JdbcTemplate.
 */
class DataEntryTest extends ApiTest {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void runtimeContextShowsTheLoginUserOfTheSystemDatabase() {
        JsonNode data = ok(get("/custom/dataEntry/test", "u-zhang"));
        assertEquals("u-zhang", data.path("currentUserId").asText());
        assertEquals("1000", data.path("currentTenantId").asText());
        assertEquals("self_development", data.path("currentAppId").asText());
        assertTrue(data.path("loginUserVo").asText().contains("张三"), data.toString());
    }

    @Test
    void templatesAndParametersAreFilteredByTheirConditions() {
        String name = unique("发动机模板");
        String part = unique("部件");
        // The template row uses its name as its id too.
        jdbc.update("INSERT INTO yfsjglpt_model_template (id, template_name, version, status) VALUES (?, ?, 1, 'DRAFT')", name, name);
        jdbc.update("INSERT INTO yfsjglpt_model_parameter (id, parameter_name, parts_name, parameter_type) VALUES (?, '缸径', ?, '结构参数'), (?, '行程', ?, '性能参数')",
                part + "a", part, part + "b", part);

        // The name is sent without its first two characters, so the single match must come from a
        // partial-name search.
        JsonNode templates = ok(get("/custom/dataEntry/getTemplateByCondition?templateName=" + name.substring(2), ADMIN));
        assertEquals(1, templates.size());
        assertEquals(name, templates.get(0).path("templateName").asText());

        // "性能" matches only the 性能参数 row. Without the type filter, both rows of the part are
        // returned.
        JsonNode parameters = ok(get("/custom/dataEntry/getParameterByCondition?partsName=" + part + "&parameterType=性能", ADMIN));
        assertEquals(1, parameters.size());
        assertEquals("行程", parameters.get(0).path("parameterName").asText());
        assertEquals(2, ok(get("/custom/dataEntry/getParameterByCondition?partsName=" + part, ADMIN)).size());
    }
}
