/*
 * Base for HTTP tests that start the whole application on port 18089 and call it through
 * TestRestTemplate, naming the acting user in an X-User-Id header. Every request goes through
 * exchange, which returns raw bytes; call parses them as JSON, and ok or error assert the response
 * code and return its data or its message. newUser writes users directly into the system
 * datasource, while grant builds roles only through the permission endpoints as ADMIN. unique
 * keeps names distinct from one run to the next.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alleria.SelfDevelopmentApplication;
import com.alleria.api.moudle.department.pojo.entity.XdapDeptUsers;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.definesys.mpaas.query.MpaasQueryFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Calls the started program over HTTP, as user X-User-Id, against MariaDB and Redis. */
@SpringBootTest(classes = SelfDevelopmentApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18089")
public abstract class ApiTest {

    /**
     * The user id sent on administrative calls, including every call grant makes.
     */
    protected static final String ADMIN = "u-admin";

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected MpaasQueryFactory queryFactory;

    /**
     * A plain ObjectMapper of its own, not the application's configured one, used only to parse
     * response bodies.
     */
    protected final ObjectMapper json = new ObjectMapper();

    /** A new enabled user of the system database, member of the department. */
    protected String newUser(String name, String departmentId) {
        XdapUsers user = new XdapUsers();
        user.setUsername(name);
        // A random user number, so each new user gets a distinct one.
        user.setUserNumber(unique("N"));
        user.setExitStatus("ENABLE");
        String id = (String) queryFactory.buildFromDatasource("xdap_app_1000").doInsert(user);
        XdapDeptUsers member = new XdapDeptUsers();
        member.setUserId(id);
        member.setDepartmentId(departmentId);
        // Without this membership row, queries such as getUserByDepartment, which inner-join
        // xdap_dept_users, would not find the user.
        queryFactory.buildFromDatasource("xdap_app_1000").doInsert(member);
        return id;
    }

    /** A new role with the given permission paths at the level, bound to the user; returns the role id. */
    protected String grant(String userId, int level, String... paths) {
        // The random code is used as both the role's name and its code, so the role can be picked
        // out of the list below.
        String code = unique("role_");
        ok(post("/custom/permission/addRoles", ADMIN, Map.of("roleName", code, "roleCode", code, "userId", ADMIN)));
        String roleId = null;
        // The role id is found by scanning every role for the random code; if none matches, roleId
        // stays null and Map.of below throws a NullPointerException.
        for (JsonNode role : ok(get("/custom/permission/selectRoles", ADMIN))) {
            if (code.equals(role.path("roleCode").asText())) {
                roleId = role.path("id").asText();
            }
        }
        // One permission entry per path, all at the same parameterPer level; with no paths the
        // list is empty.
        List<Map<String, Object>> permissions = new ArrayList<>();
        for (String path : paths) {
            permissions.add(Map.of("roleId", roleId, "permissionPath", path, "parameterPer", level, "userId", ADMIN));
        }
        ok(post("/custom/permission/updatePerForRole", ADMIN, permissions));
        ok(post("/custom/permission/userRoleBinding", ADMIN, Map.of("roleId", roleId,
                "userOrDept", List.of(Map.of("userOrDeptId", userId, "isDept", 0)))));
        return roleId;
    }

    protected static String unique(String prefix) {
        // A UUID's first hyphen sits at index 8, so unique("N") yields N followed by eight hex
        // characters, and an empty prefix gives just those eight.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected ResponseEntity<byte[]> exchange(HttpMethod method, String path, String user, Object body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        // A null user sends no X-User-Id header, so the request names no user.
        if (user != null) {
            headers.set("X-User-Id", user);
        }
        // A null type leaves Content-Type unset, as for bodiless GET calls.
        if (type != null) {
            headers.setContentType(type);
        }
        // Reading the body as bytes suits both JSON answers and file downloads; the status code is
        // not checked here.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), byte[].class);
    }

    protected JsonNode call(HttpMethod method, String path, String user, Object body, MediaType type) {
        // Parse failures are rethrown as IllegalStateException, so callers need no throws clause.
        try {
            return json.readTree(exchange(method, path, user, body, type).getBody());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected JsonNode get(String path, String user) {
        return call(HttpMethod.GET, path, user, null, null);
    }

    protected JsonNode post(String path, String user, Object body) {
        return call(HttpMethod.POST, path, user, body, MediaType.APPLICATION_JSON);
    }

    protected JsonNode upload(String path, String user, String name, byte[] content, MultiValueMap<String, Object> fields) {
        // A given fields map is reused and has the file added to it; null starts an empty form.
        MultiValueMap<String, Object> form = fields == null ? new LinkedMultiValueMap<>() : fields;
        // Overriding getFilename gives the part a file name, which multipart encoding needs in
        // order to send it as a file rather than a plain value.
        form.add("file", new org.springframework.core.io.ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return call(HttpMethod.POST, path, user, form, MediaType.MULTIPART_FORM_DATA);
    }

    /** An approval node of the given order and assignees (none makes it an empty node). */
    protected static Map<String, Object> node(String name, int order, String... assignees) {
        // Map.of and List.of reject nulls, so every assignee must be non-null; for example
        // node("审核", 1, a) gives nodeName 审核, nodeOrder 1 and assignees [a].
        return Map.of("nodeName", name, "nodeOrder", order, "assignees", List.of(assignees));
    }

    /** Both users act at once; one refused as 当前节点正在处理 acts again afterwards, as a person would. */
    protected static void atOnce(java.util.function.Function<String, JsonNode> act, String first, String second) {
        // Both actions start on the common fork-join pool and may run in parallel; allOf waits for
        // both.
        java.util.concurrent.CompletableFuture<JsonNode> one = java.util.concurrent.CompletableFuture.supplyAsync(() -> act.apply(first));
        java.util.concurrent.CompletableFuture<JsonNode> two = java.util.concurrent.CompletableFuture.supplyAsync(() -> act.apply(second));
        java.util.concurrent.CompletableFuture.allOf(one, two).join();
        // An answer whose code is not ok counts as refused, and that user's action is repeated
        // once, this time required to succeed.
        if (!"ok".equals(one.join().path("code").asText())) {
            ok(act.apply(first));
        }
        if (!"ok".equals(two.join().path("code").asText())) {
            ok(act.apply(second));
        }
    }

    /** Return and withdraw date their note a second ahead, so the next step comes after it, as a person's would. */
    protected static void afterTheRecordsOfThisStep() {
        try {
            // 1100 ms leaves a margin over the one second.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The data of an ok Response. */
    protected static JsonNode ok(JsonNode response) {
        // The whole response is the assertion message, so a failure shows the server's error text.
        assertEquals("ok", response.path("code").asText(), response.toString());
        return response.path("data");
    }

    /** The message of an error Response. */
    protected static String error(JsonNode response) {
        // Fails when the call was accepted, so a test cannot pass on a request that should have
        // been refused.
        assertEquals("error", response.path("code").asText(), response.toString());
        return response.path("message").asText();
    }
}
