package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValueApprovalTest extends EngineApiTest {

    /**
     * Set by enteredValues; start uses it both as the calling user and as the flow's userId.
     */
    private String filler;

    /** A user with edit rights on 玉柴 engine data, as every /custom/activiti call needs. */
    private String engineUser(String name, String departmentId) {
        String user = newUser(name, departmentId);
        grant(user, 2, "玉柴发动机数据");
        return user;
    }

    /** A model whose two parameters of a new subsystem the filler has entered. */
    private void enteredValues() {
        modelWithTwoParameters("配气机构", "气门", "气门直径", "气门升程");
        filler = engineUser(unique("填写人"), "d-rd");
        // Assigns the subsystem's detail rows to the filler in SQL before the filler's updates are
        // sent. It uses the model and subsystem fields together with the new filler.
        jdbc.update("UPDATE engine_param_detail SET filled_by = ?, is_distributed_filled = 1 WHERE engine_model_id = ? AND subsystem_name = ?", filler, model, subsystem);
        ok(post("/custom/engineParamDetailPojo/updateParamValue?userID=" + filler, filler, List.of(
                Map.of("id", detail("气门直径"), "parameterValue", "48", "operation", "UPDATE"),
                Map.of("id", detail("气门升程"), "parameterValue", "12", "operation", "UPDATE"))));
    }

    private String start(List<Map<String, Object>> nodes) {
        ok(post("/custom/activiti/startActiviti", filler, Map.of("modelId", model, "userId", filler, "processTitle", "参数审批",
                "comment", "请审批", "nodeList", nodes, "paramList", List.of())));
        // The start response is not read; the flow id is taken from the newest review row of the
        // model instead.
        return jdbc.queryForObject("SELECT id FROM engine_review_list WHERE model_id = ? ORDER BY creation_date DESC LIMIT 1", String.class, model);
    }

    /**
     * Returns the raw response, so a refused step can be checked with error(...).
     */
    private JsonNode handle(String flow, String user, String operator) {
        return post("/custom/activiti/handleApproval", user, Map.of("approvalId", flow, "userId", user, "operator", operator, "comment", "意见"));
    }

    private int openTodos(String flow, String owner) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM todo_task WHERE document_no = ? AND owner_id = ? AND is_delete = 0", Integer.class, flow, owner);
    }

    @Test
    void enteredValuesPassEveryNodeAndBecomeTheModelsValues() {
        enteredValues();
        String a = engineUser(unique("审核"), "d-rd");
        String b = engineUser(unique("校对"), "d-rd");
        String c = engineUser(unique("批准"), "d-rd");
        JsonNode preview = ok(get("/custom/activiti/initiateApproval?modelID=" + model + "&userID=" + filler, filler));
        assertTrue(preview.toString().contains("填写为:48"), preview.toString());

        // The 审核 node has no assignee. getEditableNodes leaves it out, and approval moves from a
        // straight to b.
        String flow = start(List.of(node("校对", 0, a), node("审核", 1), node("会签", 2, b), node("批准", 3, c)));
        // Starting the flow puts the values into approval (status 2).
        assertEquals(2, detailRow("气门直径").get("version_status"));
        assertEquals(1, openTodos(flow, a));
        assertEquals(List.of("校对", "会签", "批准"), json.convertValue(ok(get("/custom/activiti/getEditableNodes?flowId=" + flow, filler)), List.class));
        assertTrue(ok(post("/custom/activiti/showActiviti", a, Map.of("userID", a, "approvalId", flow))).toString().contains("气门直径"));
        // c belongs to a later node, so acting now fails with some message.
        assertTrue(error(handle(flow, c, "PASS")).length() > 0);

        ok(handle(flow, a, "PASS"));
        assertEquals(1, openTodos(flow, b));
        ok(handle(flow, b, "PASS"));
        assertEquals(1, openTodos(flow, c));
        ok(handle(flow, c, "PASS"));
        Map<String, Object> passed = detailRow("气门直径");
        // The last pass writes the entered value and sets the status back to 0.
        assertEquals("48", passed.get("parameter_value"));
        assertEquals(0, passed.get("version_status"));

        JsonNode reviews = ok(post("/custom/activiti/showEngReview", ADMIN, Map.of("modelId", model, "page", 1, "size", 10, "userID", ADMIN)));
        assertTrue(reviews.toString().contains(flow), reviews.toString());
    }

    @Test
    void aFlowPassedByANodeIsNotWithdrawnThenRejectedEditedAndSentStraightBack() {
        enteredValues();
        String a = engineUser(unique("审核"), "d-rd");
        String c = engineUser(unique("批准"), "d-rd");
        String flow = start(List.of(node("校对", 0, a), node("审核", 1, c)));
        ok(handle(flow, a, "PASS"));
        // Once a node has passed, withdrawal is refused, and the refusal comes back as the body
        // text of a successful response.
        assertEquals("已经进入审批无法撤回", ok(get("/custom/activiti/returnApproval?approvalId=" + flow, filler)).asText());
        assertEquals(1, openTodos(flow, c));
        // The flow can be sent back only to the node before c.
        assertEquals(List.of("校对"), json.convertValue(ok(get("/custom/activiti/getReturnNodes?flowId=" + flow, c)), List.class));
        ok(post("/custom/activiti/handleReturnToNode", c, Map.of("flowId", flow, "nodeName", "校对", "createUserId", filler, "processUserId", c)));
        afterTheRecordsOfThisStep();
        assertEquals(1, openTodos(flow, a));
        assertTrue(ok(get("/custom/activiti/getIsDirect?flowId=" + flow, filler)).asBoolean());

        // Rejecting sets the detail rows to status 1 and leaves the flow with no processor (无).
        ok(handle(flow, a, "REJECT"));
        assertEquals(1, detailRow("气门直径").get("version_status"));
        assertEquals("无", ok(post("/custom/activiti/showActiviti", filler, Map.of("userID", filler, "approvalId", flow))).path("processor").asText());
        assertTrue(ok(get("/custom/activiti/getIsDirect?flowId=" + flow, filler)).asBoolean());
        assertTrue(ok(get("/custom/activiti/getApprovalUsers?templateId=" + flow, filler)).toString().contains("校对"));
        ok(get("/custom/activiti/updateFlowTitle?flowId=" + flow + "&title=重新审批", filler));
        assertEquals("重新审批", jdbc.queryForObject("SELECT process_topic FROM engine_review_list WHERE id = ?", String.class, flow));
        // Direct sending reopens the flow at 校对 for a, instead of starting the nodes again from
        // scratch.
        ok(get("/custom/activiti/directSendingApproval?flowId=" + flow + "&userId=" + filler, filler));
        assertEquals(1, openTodos(flow, a));
        ok(handle(flow, a, "PASS"));
        ok(handle(flow, c, "PASS"));
        assertEquals("12", detailRow("气门升程").get("parameter_value"));
    }

    @Test
    void theLastTwoCountersignersApprovingAtOnceMoveTheFlowOn() {
        enteredValues();
        String b = engineUser(unique("会签甲"), "d-rd");
        String c = engineUser(unique("会签乙"), "d-rd");
        String d = engineUser(unique("批准"), "d-rd");
        String flow = start(List.of(node("会签", 0, b, c), node("批准", 1, d)));
        atOnce(user -> handle(flow, user, "PASS"), b, c);
        assertEquals(1, openTodos(flow, d));
    }

    @Test
    void addingOrDroppingTheCountersignMovesOnlyTheNodesAfterIt() {
        enteredValues();
        String a = engineUser(unique("校对"), "d-rd");
        String b = engineUser(unique("会签"), "d-rd");
        String c = engineUser(unique("批准"), "d-rd");
        String flow = start(List.of(node("校对", 0, a), node("批准", 1, c)));
        ok(post("/custom/activiti/updateNode", filler, Map.of("title", "参数审批", "userId", filler, "flowId", flow,
                "nodeList", List.of(node("校对", 0, a), node("会签", 1, b), node("批准", 2, c)))));
        // Inserting 会签 at order 1 pushes 批准 to 2.
        assertEquals(Map.of("校对", 0, "会签", 1, "批准", 2), nodeOrders(flow));
        ok(post("/custom/activiti/updateNode", filler, Map.of("title", "参数审批", "userId", filler, "flowId", flow,
                "nodeList", List.of(node("校对", 0, a), node("会签", 1), node("批准", 2, c)))));
        // A 会签 node with no assignee is dropped, and 批准 moves back to 1 while 校对 keeps 0.
        assertEquals(Map.of("校对", 0, "批准", 1), nodeOrders(flow));
    }

    @Test
    void theApplicantWithdrawsAndContinues() {
        enteredValues();
        String a = engineUser(unique("审核"), "d-rd");
        String other = engineUser(unique("新审核"), "d-rd");
        String flow = start(List.of(node("校对", 0, a)));
        ok(post("/custom/activiti/handleReturn", filler, Map.of("flowId", flow, "userId", filler, "result", "RETURN")));
        afterTheRecordsOfThisStep();
        assertEquals(0, openTodos(flow, a));
        ok(post("/custom/activiti/updateNode", filler, Map.of("title", "改后", "userId", filler, "flowId", flow,
                "nodeList", List.of(node("校对", 0, other)))));
        ok(get("/custom/activiti/continueApproval?flowId=" + flow + "&userId=" + filler, filler));
        assertEquals(1, openTodos(flow, other));
        // Withdrawal is still allowed here because nobody has passed a node yet.
        ok(get("/custom/activiti/returnApproval?approvalId=" + flow, filler));
        assertEquals(0, openTodos(flow, other));
    }
}
