package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class YcTaskResultTest extends TemplateApiTest {

    /**
     * Format for the createDateStart and createDateEnd filter values.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The portal identifies users by user number, so it is read from the xdap_app_1000 data source
     * by user id.
     */
    private String number(String userId) {
        return queryFactory.buildFromDatasource("xdap_app_1000").eq("id", userId).doQueryFirst(XdapUsers.class).getUserNumber();
    }

    /** Two template flows started by the administrator, each with a first node of the approver; the first one passed. */
    private String[] flows(String approver, String next) {
        String[] flowIds = new String[2];
        for (int i = 0; i < 2; i++) {
            String template = templateWith(unique("待办模板"), manual("缸径", "缸体"));
            ok(post("/custom/approval/startApproval", ADMIN, Map.of("userId", ADMIN, "processTitle", unique("待办流程"), "templateRowId", template,
                    "nodeList", List.of(Map.of("nodeName", "审核", "nodeOrder", 1, "assignees", List.of(approver)),
                            Map.of("nodeName", "批准", "nodeOrder", 2, "assignees", List.of(next))))));
            // Each template gets one flow, so the flow is found by its template id.
            flowIds[i] = jdbc.queryForObject("SELECT id FROM yfsjglpt_model_approval_flow WHERE template_id = ?", String.class, template);
        }
        ok(post("/custom/approval/handleApproval", approver, Map.of("flowId", flowIds[0], "userId", approver, "opinion", "同意", "result", "PASS")));
        return flowIds;
    }

    private JsonNode portal(String path, Map<String, Object> request) {
        return post("/custom/YcTaskResult/" + path, ADMIN, request);
    }

    @Test
    void thePortalGetsAUsersTodoDoneAndInitiatedTasks() {
        String approver = newUser(unique("审批人"), "d-rd");
        String next = newUser(unique("下一人"), "d-rd");
        String[] flowIds = flows(approver, next);

        JsonNode todo = portal("returnTodoTask", Map.of("username", number(approver)));
        assertEquals("ok", todo.path("code").asText());
        assertEquals(1, todo.path("total").asInt());
        String url = todo.path("table").get(0).path("url").asText();
        assertTrue(url.startsWith("http://127.0.0.1:") && url.contains("/1000/app/custom-page/apaas-custom-toDoList") && url.contains("currentMenu=m-todo"), url);
        // indexOf points at "&" and + 8 skips the 8 characters of "&flowId=". So ...&flowId=abc
        // yields abc, as long as flowId is the last parameter of the url.
        String todoId = url.substring(url.indexOf("&flowId=") + 8);
        assertEquals(flowIds[1], ok(get("/custom/YcTaskResult/getTodoById?flowId=" + todoId, ADMIN)).path("documentNo").asText());

        JsonNode done = portal("returnCompleted", Map.of("username", number(approver)));
        assertEquals(1, done.path("total").asInt());
        String doneUrl = done.path("table").get(0).path("url").asText();
        // The completed row links to the m-initiated menu, and the initiated row asserted below
        // links to m-completed.
        assertTrue(doneUrl.contains("currentMenu=m-initiated"), doneUrl);
        assertEquals(flowIds[0], ok(get("/custom/YcTaskResult/getCompletedById?flowId=" + doneUrl.substring(doneUrl.indexOf("&flowId=") + 8), ADMIN))
                .path("documentNo").asText());

        JsonNode initiated = portal("returnInitiator", Map.of("username", "A0001", "page", "1", "pageSize", "1"));
        // total counts every initiated flow, at least the 2 created here, while pageSize 1 limits
        // table to one row.
        assertTrue(initiated.path("total").asInt() >= 2);
        assertEquals(1, initiated.path("table").size());
        String initiatedUrl = initiated.path("table").get(0).path("url").asText();
        assertTrue(initiatedUrl.contains("currentMenu=m-completed"), initiatedUrl);
        assertTrue(ok(get("/custom/YcTaskResult/getInitiatorById?flowId=" + initiatedUrl.substring(initiatedUrl.indexOf("&flowId=") + 8), ADMIN))
                .path("documentNo").isTextual());

        JsonNode unknown = portal("returnTodoTask", Map.of("username", "NOBODY"));
        assertEquals("error", unknown.path("code").asText());
        assertEquals("error", portal("returnCompleted", Map.of("username", "NOBODY")).path("code").asText());
    }

    @Test
    void datesAndPagesNarrowTheLists() {
        String approver = newUser(unique("审批人"), "d-rd");
        flows(approver, newUser(unique("下一人"), "d-rd"));
        // A one-day window on each side of now contains both flows created above. Moving the start
        // into the future leaves 0 completed tasks.
        String past = LocalDateTime.now().minusDays(1).format(TIME);
        String future = LocalDateTime.now().plusDays(1).format(TIME);

        Map<String, Object> inRange = new HashMap<>(Map.of("username", number(approver), "createDateStart", past, "createDateEnd", future));
        assertEquals(1, portal("returnCompleted", inRange).path("total").asInt());
        inRange.put("createDateStart", future);
        assertEquals(0, portal("returnCompleted", inRange).path("total").asInt());

        // Page 2 of size 1 still holds a row because at least 2 flows were initiated.
        Map<String, Object> paged = new HashMap<>(Map.of("username", "A0001", "page", "2", "pageSize", "1", "createDateStart", past));
        JsonNode second = portal("returnInitiator", paged);
        assertEquals(1, second.path("table").size());
        // A page value that is not a number still returns one row, and a date that cannot be
        // parsed still returns code "ok".
        paged.put("page", "x");
        assertEquals(1, portal("returnInitiator", paged).path("table").size());
        paged.put("createDateStart", "not a date");
        assertEquals("ok", portal("returnInitiator", paged).path("code").asText());
    }
}
