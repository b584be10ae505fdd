package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TemplateApprovalTest extends TemplateApiTest {

    /**
     * The flow id is taken as the newest flow for the template by created_time.
     */
    private String start(String templateId, String title, List<Map<String, Object>> nodes) {
        ok(post("/custom/approval/startApproval", ADMIN, Map.of("userId", ADMIN, "processTitle", title,
                "templateRowId", templateId, "nodeList", nodes, "explanation", "说明")));
        return jdbc.queryForObject("SELECT id FROM yfsjglpt_model_approval_flow WHERE template_id = ? ORDER BY created_time DESC LIMIT 1",
                String.class, templateId);
    }

    /**
     * Gives back the raw answer, so the caller can assert either success or a refusal.
     */
    private JsonNode handle(String flowId, String user, String result) {
        return post("/custom/approval/handleApproval", user, Map.of("flowId", flowId, "userId", user, "opinion", "意见", "result", result));
    }

    private String flowStatus(String flowId) {
        return jdbc.queryForObject("SELECT flow_status FROM yfsjglpt_model_approval_flow WHERE id = ?", String.class, flowId);
    }

    private int currentNode(String flowId) {
        return jdbc.queryForObject("SELECT current_node FROM yfsjglpt_model_approval_flow WHERE id = ?", Integer.class, flowId);
    }

    private int openTodos(String flowId, String owner) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM todo_task WHERE document_no = ? AND owner_id = ? AND is_delete = 0", Integer.class, flowId, owner);
    }

    @Test
    void aTemplatePassesEveryNodeAndIsPublished() {
        String a = newUser(unique("审核人"), "d-rd");
        String b = newUser(unique("会签甲"), "d-rd");
        String c = newUser(unique("会签乙"), "d-test");
        String d = newUser(unique("批准人"), "d-power");
        String name = unique("审批模板");
        String first = templateWith(name, manual("缸径", "缸体"));
        // first is forced to COMPLETE in the database. Editing it through maintenanceParameters
        // then yields a new draft, whose id comes back as templateId; that draft is what goes into
        // approval.
        jdbc.update("UPDATE yfsjglpt_model_template SET status = 'COMPLETE' WHERE id = ?", first);
        Map<String, Object> insert = new java.util.HashMap<>(manual("缸心距", "缸体"));
        insert.put("operation", "insert");
        String draft = ok(post("/custom/parameter/maintenanceParameters", ADMIN, Map.of("templateRowId", first, "userId", ADMIN,
                "parameterForms", List.of(insert)))).path("templateId").asText();

        // 校对 has no users and drops out, so 会签 takes order 2 and 批准 order 3. That is why
        // currentNode reads 2 after a passes and 3 after both countersigners pass.
        String flow = start(draft, "审批" + name, List.of(node("审核", 1, a), node("校对", 2), node("会签", 3, b, c), node("批准", 4, d)));
        assertEquals(1, openTodos(flow, a));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM initiated_task WHERE document_no = ?", Integer.class, flow));
        assertEquals("无权限处理或已被处理", error(handle(flow, d, "PASS")));

        ok(handle(flow, a, "PASS"));
        assertEquals(0, openTodos(flow, a));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM completed_task WHERE document_no = ? AND owner_id = ?", Integer.class, flow, a));
        assertEquals(2, currentNode(flow));
        ok(handle(flow, b, "PASS"));
        // A second pass by b is refused. The node holds at 2 until c also passes.
        assertEquals("您已处理此节点", error(handle(flow, b, "PASS")));
        assertEquals(2, currentNode(flow));
        assertEquals(1, openTodos(flow, c));
        ok(handle(flow, c, "PASS"));
        assertEquals(3, currentNode(flow));
        assertEquals(1, openTodos(flow, d));
        ok(handle(flow, d, "PASS"));

        // Completion publishes the draft as COMPLETE and moves the version it came from to
        // HISTORY.
        assertEquals("COMPLETE", flowStatus(flow));
        assertEquals("COMPLETE", jdbc.queryForObject("SELECT status FROM yfsjglpt_model_template WHERE id = ?", String.class, draft));
        assertEquals("HISTORY", jdbc.queryForObject("SELECT status FROM yfsjglpt_model_template WHERE id = ?", String.class, first));

        JsonNode process = ok(get("/custom/approval/getApprovalProcess?flowId=" + flow + "&templateId=" + draft, ADMIN));
        assertTrue(process.toString().contains("批准"), process.toString());
        JsonNode changes = ok(get("/custom/approval/getTemplateChanges?templateId=" + draft + "&flowId=" + flow, ADMIN));
        assertTrue(changes.toString().contains("缸心距"), changes.toString());
        JsonNode list = ok(get("/custom/approval/getApprovalList?templateName=" + name + "&status=COMPLETE", ADMIN));
        // Filtering by the unique name and COMPLETE finds exactly this flow. The username shown is
        // the applicant's.
        assertEquals(1, list.path("count").asInt());
        assertEquals("管理员", list.path("result").get(0).path("username").asText());
        assertTrue(ok(get("/custom/approval/getApprovalList?pageSize=5", ADMIN)).path("count").asInt() >= 1);
        assertTrue(ok(get("/custom/approval/getUsersByCondition?name=" + a.substring(0, 0) + "会签甲", ADMIN)).size() >= 1);
    }

    @Test
    void theLastTwoCountersignersApprovingAtOnceMoveTheFlowOn() {
        String b = newUser(unique("会签甲"), "d-rd");
        String c = newUser(unique("会签乙"), "d-rd");
        String d = newUser(unique("批准人"), "d-power");
        String flow = start(templateWith(unique("同时会签"), manual("缸径", "缸体")), "同时会签", List.of(node("会签", 1, b, c), node("批准", 2, d)));
        atOnce(user -> handle(flow, user, "PASS"), b, c);
        assertEquals(2, currentNode(flow));
        assertEquals(1, openTodos(flow, d));
    }

    @Test
    void aFlowReturnedToANodeThenRejectedIsSentStraightBack() {
        String a = newUser(unique("审核人"), "d-rd");
        String d = newUser(unique("批准人"), "d-power");
        String template = templateWith(unique("直送模板"), manual("缸径", "缸体"));
        String flow = start(template, "直送", List.of(node("审核", 1, a), node("批准", 2, d)));
        ok(handle(flow, a, "PASS"));
        // At 批准 the only node it can return to is the earlier 审核.
        assertEquals(List.of("审核"), json.convertValue(ok(get("/custom/approval/getReturnNodes?flowId=" + flow, d)), List.class));
        // The caller is a, and processUserId is not d's id, so the return is refused.
        assertEquals("无权限操作", error(post("/custom/approval/handleReturnToNode", a, Map.of("flowId", flow, "nodeName", "审核",
                "createUserId", ADMIN, "processUserId", d.substring(0, d.length() - 1)))));
        ok(post("/custom/approval/handleReturnToNode", d, Map.of("flowId", flow, "nodeName", "审核", "createUserId", ADMIN, "processUserId", d)));
        afterTheRecordsOfThisStep();
        assertEquals(1, currentNode(flow));
        assertEquals(1, openTodos(flow, a));
        assertEquals(0, openTodos(flow, d));

        ok(handle(flow, a, "REJECT"));
        assertEquals("REJECTED", flowStatus(flow));
        assertEquals("DRAFT", jdbc.queryForObject("SELECT status FROM yfsjglpt_model_template WHERE id = ?", String.class, template));
        assertEquals(1, openTodos(flow, ADMIN));
        assertTrue(ok(get("/custom/approval/getIsDirect?flowId=" + flow, ADMIN)).asBoolean());
        assertEquals(flow, ok(get("/custom/approval/getApprovalUsers?templateId=" + template, ADMIN)).path("flowId").asText());

        ok(get("/custom/approval/directSendingApproval?templateId=" + template + "&userId=" + ADMIN, ADMIN));
        assertEquals("APPROVING", flowStatus(flow));
        assertEquals(1, currentNode(flow));
        assertEquals(0, openTodos(flow, ADMIN));
        ok(handle(flow, a, "PASS"));
        ok(handle(flow, d, "PASS"));
        assertEquals("COMPLETE", flowStatus(flow));
    }

    @Test
    void theApplicantWithdrawsEditsAndContinuesAFlow() {
        String a = newUser(unique("审核人"), "d-rd");
        String b = newUser(unique("新审核人"), "d-rd");
        String d = newUser(unique("批准人"), "d-power");
        String template = templateWith(unique("撤回模板"), manual("缸径", "缸体"));
        String flow = start(template, "撤回", List.of(node("审核", 1, a), node("批准", 2, d)));
        assertEquals("不是申请人无法撤回", error(post("/custom/approval/handleReturn", a, Map.of("flowId", flow, "userId", a, "result", "RETURN"))));
        ok(post("/custom/approval/handleReturn", ADMIN, Map.of("flowId", flow, "userId", ADMIN, "result", "RETURN")));
        afterTheRecordsOfThisStep();
        assertEquals("RETURNED", flowStatus(flow));
        assertEquals(0, openTodos(flow, a));

        assertEquals(Set.of("审核", "批准"), json.convertValue(ok(get("/custom/approval/getEditableNodes?flowId=" + flow, ADMIN)), Set.class));
        // Swaps the 审核 handler from a to b while the flow is withdrawn.
        ok(post("/custom/approval/updateNode", ADMIN, Map.of("title", "新标题", "userId", ADMIN, "flowId", flow,
                "nodeList", List.of(node("审核", 1, b), node("批准", 2, d)))));
        ok(get("/custom/approval/updateFlowTitle?flowId=" + flow + "&title=再改标题", ADMIN));
        assertEquals("再改标题", jdbc.queryForObject("SELECT process_title FROM yfsjglpt_model_approval_flow WHERE id = ?", String.class, flow));

        ok(get("/custom/approval/continueApproval?flowId=" + flow + "&userId=" + ADMIN, ADMIN));
        assertEquals("APPROVING", flowStatus(flow));
        assertEquals("APPROVING", jdbc.queryForObject("SELECT status FROM yfsjglpt_model_template WHERE id = ?", String.class, template));
        assertEquals("非草稿不允许发起审批", error(post("/custom/approval/startApproval", ADMIN, Map.of("userId", ADMIN, "processTitle", "再次",
                "templateRowId", template, "nodeList", List.of(node("审核", 1, b)), "explanation", "说明"))));
        assertEquals(1, openTodos(flow, b));
        assertEquals("流程正在审批中", error(get("/custom/approval/continueApproval?flowId=" + flow + "&userId=" + ADMIN, ADMIN)));
    }

    @Test
    void addingOrDroppingTheCountersignMovesOnlyTheNodesAfterIt() {
        String a = newUser(unique("审核人"), "d-rd");
        String b = newUser(unique("会签人"), "d-rd");
        String d = newUser(unique("批准人"), "d-power");
        String flow = start(templateWith(unique("会签模板"), manual("缸径", "缸体")), "会签", List.of(node("审核", 1, a), node("批准", 2, d)));
        // Inserting 会签 at order 2 pushes 批准 to 3. Sending 会签 again with no users drops it and
        // brings 批准 back to 2, while 审核 stays at 1.
        ok(post("/custom/approval/updateNode", ADMIN, Map.of("title", "会签", "userId", ADMIN, "flowId", flow,
                "nodeList", List.of(node("审核", 1, a), node("会签", 2, b), node("批准", 3, d)))));
        assertEquals(Map.of("审核", 1, "会签", 2, "批准", 3), nodeOrders(flow));
        ok(post("/custom/approval/updateNode", ADMIN, Map.of("title", "会签", "userId", ADMIN, "flowId", flow,
                "nodeList", List.of(node("审核", 1, a), node("会签", 2), node("批准", 3, d)))));
        assertEquals(Map.of("审核", 1, "批准", 2), nodeOrders(flow));
    }
}
