/*
 * Drives the benchmarking report endpoints end to end as ADMIN and as fresh users, checking
 * results both in the responses and by reading tables directly through JdbcTemplate. report
 * creates a draft report with its flow and looks up both ids by title; startFlow and handle submit
 * a flow and act on it, and status reads the report's stored status. The tests cover file upload
 * and download, a report's save, update, list and delete cycle, and approval paths that pass,
 * return, reject and restart.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

class BenchmarkingReportTest extends ApiTest {

    @Autowired
    private JdbcTemplate jdbc;

    /** A DRAFT report with its flow of the given nodes; returns {reportId, flowId}. */
    private String[] report(String title, List<Map<String, Object>> nodes) {
        // A mutable copy, so the two file fields can be put into it afterwards.
        Map<String, Object> form = new HashMap<>(Map.of("title", title, "manufacturerName", "竞品公司", "modelName", "X6",
                "productNumber", "X6-01", "projectName", "对标项目", "processTitle", title + "审批", "nodeList", nodes, "userId", ADMIN));
        form.put("fileUrl", "http://127.0.0.1/file");
        form.put("fileName", "报告.pdf");
        ok(post("/custom/benchmark/insertReport", ADMIN, form));
        // The lookup is by title, so titles must be unique; queryForObject throws when zero rows
        // or several rows match.
        String reportId = jdbc.queryForObject("SELECT id FROM yfsjglpt_model_benchmarking_report WHERE title = ?", String.class, title);
        // insertReport must already have created exactly one flow for the new report, or
        // queryForObject throws.
        String flowId = jdbc.queryForObject("SELECT id FROM yfsjglpt_model_approval_flow WHERE template_id = ?", String.class, reportId);
        return new String[]{reportId, flowId};
    }

    private void startFlow(String[] report) {
        ok(post("/custom/benchmark/startReportApproval", ADMIN, Map.of("userId", ADMIN, "reportId", report[0], "flowId", report[1])));
    }

    private JsonNode handle(String flowId, String user, String result) {
        // Returns the raw response so callers can assert either ok or error; result is PASS or
        // REJECT in these tests.
        return post("/custom/benchmark/handleReportApproval", user, Map.of("flowId", flowId, "userId", user, "opinion", "意见", "result", result));
    }

    private String status(String reportId) {
        return jdbc.queryForObject("SELECT status FROM yfsjglpt_model_benchmarking_report WHERE id = ?", String.class, reportId);
    }

    @Test
    void aFileUploadedThroughThePlatformDownloadsTheSameBytes() {
        // The random suffix makes each upload's content distinct, so the byte comparison cannot
        // match content left by an earlier run.
        byte[] content = ("对标报告 " + unique("")).getBytes(StandardCharsets.UTF_8);
        MultiValueMap<String, Object> fields = new LinkedMultiValueMap<>();
        fields.add("createBy", ADMIN);
        String url = ok(upload("/custom/benchmark/uploadFile", ADMIN, "对标.txt", content, fields)).asText();
        // The returned link must carry a query string with download and token parameters; it is
        // then fetched by a plain RestTemplate, with neither the base url nor the user header.
        assertTrue(url.contains("?") && url.contains("&download=download&token="), url);
        assertArrayEquals(content, new RestTemplate().getForObject(java.net.URI.create(url), byte[].class));
    }

    @Test
    void reportsAreSavedUpdatedListedAndDeleted() {
        String title = unique("对标报告");
        String[] report = report(title, List.of(node("审核", 1, "u-zhang")));
        JsonNode detail = ok(get("/custom/benchmark/getReportDetail?reportId=" + report[0], ADMIN));
        // The detail gives the creator as the name 管理员 rather than the id u-admin the report was
        // created with.
        assertEquals("管理员", detail.path("createBy").asText());
        assertEquals("DRAFT", detail.path("status").asText());

        Map<String, Object> update = new HashMap<>(Map.of("reportId", report[0], "title", title, "modelName", "X7", "userId", ADMIN));
        ok(post("/custom/benchmark/updateReport", ADMIN, update));
        assertEquals("X7", ok(get("/custom/benchmark/getReportDetail?reportId=" + report[0], ADMIN)).path("modelName").asText());

        // Both filters match only the new report, and its flow is the one created with it.
        JsonNode page = ok(post("/custom/benchmark/getReportAndTodoByCondition", ADMIN, Map.of("title", title, "modelName", "X7", "pageNumber", 1, "pageSize", 10)));
        assertEquals(1, page.path("count").asInt());
        assertEquals(report[1], page.path("result").get(0).path("flowId").asText());
        // With no filters, other rows may also be counted, so only at least one is required.
        assertTrue(ok(post("/custom/benchmark/getReportAndTodoByCondition", ADMIN, Map.of("pageNumber", 1, "pageSize", 5))).path("count").asInt() >= 1);

        startFlow(report);
        // Deletion is refused while the report is in approval; once the creator returns the flow,
        // the same delete succeeds.
        assertEquals("该报告正在审批中", error(get("/custom/benchmark/deleteReport?reportId=" + report[0], ADMIN)));
        ok(post("/custom/benchmark/handleReturn", ADMIN, Map.of("flowId", report[1], "userId", ADMIN, "result", "RETURN")));
        ok(get("/custom/benchmark/deleteReport?reportId=" + report[0], ADMIN));
        // After deletion the report no longer matches its own title.
        assertEquals(0, ok(post("/custom/benchmark/getReportAndTodoByCondition", ADMIN, Map.of("title", title, "pageNumber", 1, "pageSize", 10))).path("count").asInt());
        assertTrue(error(post("/custom/benchmark/insertReport", ADMIN, Map.of("title", "", "processTitle", "x", "userId", ADMIN,
                "nodeList", List.of(node("审核", 1, "u-zhang"))))).contains("标题不能为空"));
    }

    @Test
    void aReportPassesEveryNodeOrIsRejectedAndRestarted() {
        // Fresh users in department d-rd act as approvers, so the test relies on no existing
        // account other than ADMIN.
        String a = newUser(unique("审核"), "d-rd");
        String b = newUser(unique("批准"), "d-rd");
        String[] passing = report(unique("通过报告"), List.of(node("审核", 1, a), node("批准", 2, b)));
        startFlow(passing);
        assertEquals("APPROVING", status(passing[0]));
        // The node 2 assignee cannot act while node 1 is current; only a non-empty error message
        // is required.
        assertTrue(error(handle(passing[1], b, "PASS")).length() > 0);
        ok(handle(passing[1], a, "PASS"));
        ok(handle(passing[1], b, "PASS"));
        assertEquals("COMPLETE", status(passing[0]));
        // These checks only require the text to appear somewhere in each answer, and the new
        // users' names contain the same words.
        assertTrue(ok(get("/custom/benchmark/getReportProcess?flowId=" + passing[1], ADMIN)).toString().contains("批准"));
        assertTrue(ok(get("/custom/benchmark/getApprovalUsers?flowId=" + passing[1], ADMIN)).toString().contains("审核"));
        // The 通过报告 prefix of the passing report's title is sent as templateName, and the finished
        // flow must be among the results.
        JsonNode list = ok(post("/custom/benchmark/getApprovalList", ADMIN, Map.of("templateName", "通过报告", "status", "COMPLETE", "pageNumber", 1, "pageSize", 50)));
        assertTrue(list.toString().contains(passing[1]), list.toString());

        String[] fresh = report(unique("新报告"), List.of(node("审核", 1, a)));
        // restartReportApproval also works on a draft that was never started, and moves it
        // straight to APPROVING.
        ok(post("/custom/benchmark/restartReportApproval", ADMIN, new HashMap<>(Map.of("reportId", fresh[0], "title", "首次提交",
                "processTitle", "首审", "nodeList", List.of(node("审核", 1, a)), "userId", ADMIN))));
        assertEquals("APPROVING", status(fresh[0]));

        String[] rejected = report(unique("驳回报告"), List.of(node("审核", 1, a), node("批准", 2, b)));
        startFlow(rejected);
        ok(handle(rejected[1], a, "PASS"));
        // b, the node 2 assignee, sends the flow back to node 审核, where a then rejects it and the
        // flow becomes REJECTED.
        ok(post("/custom/benchmark/handleReturnToNode", b, Map.of("flowId", rejected[1], "nodeName", "审核", "createUserId", ADMIN, "processUserId", b)));
        afterTheRecordsOfThisStep();
        ok(handle(rejected[1], a, "REJECT"));
        assertEquals("REJECTED", jdbc.queryForObject("SELECT flow_status FROM yfsjglpt_model_approval_flow WHERE id = ?", String.class, rejected[1]));
        // directSendingApproval resubmits the rejected report, and the same flow id is APPROVING
        // again.
        ok(get("/custom/benchmark/directSendingApproval?reportId=" + rejected[0] + "&userId=" + ADMIN, ADMIN));
        assertEquals("APPROVING", jdbc.queryForObject("SELECT flow_status FROM yfsjglpt_model_approval_flow WHERE id = ?", String.class, rejected[1]));
        ok(handle(rejected[1], a, "REJECT"));
        afterTheRecordsOfThisStep();

        Map<String, Object> restart = new HashMap<>(Map.of("reportId", rejected[0], "title", "重新提交", "processTitle", "再审",
                "nodeList", List.of(node("审核", 1, a)), "userId", ADMIN));
        ok(post("/custom/benchmark/restartReportApproval", ADMIN, restart));
        assertEquals("APPROVING", status(rejected[0]));
        // The restart created a newer flow, which is picked by created_time; the pause above keeps
        // its time later than the earlier records.
        String newFlow = jdbc.queryForObject("SELECT id FROM yfsjglpt_model_approval_flow WHERE template_id = ? ORDER BY created_time DESC LIMIT 1", String.class, rejected[0]);
        // The creator returns the new flow, and continueApproval resumes it while the report stays
        // APPROVING.
        ok(post("/custom/benchmark/handleReturn", ADMIN, Map.of("flowId", newFlow, "userId", ADMIN, "result", "RETURN")));
        afterTheRecordsOfThisStep();
        ok(get("/custom/benchmark/continueApproval?flowId=" + newFlow + "&userId=" + ADMIN, ADMIN));
        assertEquals("APPROVING", status(rejected[0]));
        // Once its only node passes, the restarted flow completes the report.
        ok(handle(newFlow, a, "PASS"));
        assertEquals("COMPLETE", status(rejected[0]));
    }
}
