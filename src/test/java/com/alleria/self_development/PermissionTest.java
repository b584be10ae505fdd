/*
 * Exercises the custom permission endpoints over HTTP as an anonymous caller, the admin, users
 * holding a role with a grant level and permission paths, and users with no grants. Each user gets
 * a name from unique, so tests can share one database without colliding. The checks cover the gate
 * in front of each call, role update and removal, binding a role to users and departments, the
 * condition search and its paging, the menu listing and the spreadsheet export.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class PermissionTest extends ApiTest {

    @Test
    void everyCustomCallIsCheckedForItsUserAndPermission() {
        // Level 1 acts as a view grant: reads under these paths pass and the template insert below
        // is refused. A role granted at level 1 is listed with 查看 in the role test.
        String viewer = newUser(unique("查看者"), "d-rd");
        grant(viewer, 1, "参数模板管理", "参数模板流程");

        // With no user the login error comes before any permission check. The viewer holds no
        // grant on the permission page and is refused, while ADMIN passes.
        assertEquals("用户未登录或登录已过期", error(get("/custom/permission/selectRoles", null)));
        assertEquals("您没有权限的操作权限", error(get("/custom/permission/selectRoles", viewer)));
        ok(get("/custom/permission/selectRoles", ADMIN));
        ok(get("/custom/approval/getApprovalList", viewer));
        // A view grant on template management does not cover an insert, so the refusal names that
        // module.
        assertEquals("您没有参数模板管理的操作权限", error(post("/custom/template/insertTemplate", viewer,
                Map.of("templateName", unique("模板"), "userId", viewer))));
        String plain = newUser(unique("无权限"), "d-rd");
        // A user with no grants is refused the approval list that the viewer could read. This
        // shows the list is gated by the 参数模板流程 grant.
        assertEquals("您没有参数模板流程的操作权限", error(get("/custom/approval/getApprovalList", plain)));
        // The activiti path is not gated. It may fail for other reasons, but its answer must carry
        // no permission refusal.
        assertFalse(get("/custom/activiti/getIsDirect?flowId=none", plain).toString().contains("操作权限"));
    }

    @Test
    void anEditGrantPassesViewAndEditChecks() {
        String editor = newUser(unique("编辑者"), "d-rd");
        // A level-2 grant on a child path under template management is enough for the insert that
        // a level-1 grant on the module itself could not do.
        grant(editor, 2, "参数模板管理/进气系统");
        ok(post("/custom/template/insertTemplate", editor, Map.of("templateName", unique("模板"), "userId", editor)));
    }

    @Test
    void rolesArePermittedBoundSearchedAndExported() throws Exception {
        String user = newUser(unique("角色用户"), "d-test");
        // The value grant returns is used as the role id. findValues gathers every "id" at any
        // depth, so the role is found wherever the role tree nests it.
        String roleId = grant(user, 1, "玉柴发动机数据/进气系统");
        assertTrue(ok(get("/custom/permission/selectRoles", ADMIN)).findValues("id").stream()
                .anyMatch(id -> id.asText().equals(roleId)));

        JsonNode permissions = ok(get("/custom/permission/selectPersByRole?roleID=" + roleId, ADMIN));
        assertEquals(1, permissions.size());
        assertEquals("查看", permissions.get(0).path("parameterPer").asText());
        // The per-user lookup resolves permissions through the user's roles, so the path granted
        // above comes back for the user.
        assertEquals("玉柴发动机数据/进气系统", ok(get("/custom/permission/selectPersByUser?userOrDepID=" + user, ADMIN))
                .get(0).path("permissionPath").asText());

        ok(post("/custom/permission/updateRole?userID=" + ADMIN, ADMIN, Map.of("id", roleId, "roleName", "改名角色",
                "roleCode", roleId, "roleDescription", "说明")));
        // isDept 0 binds a person and isDept 1 binds a department. The holders answer groups them
        // under 部门 and 人员, each as a name followed by "-ID:" and the id.
        ok(post("/custom/permission/userRoleBinding", ADMIN, Map.of("roleId", roleId, "userOrDept",
                List.of(Map.of("userOrDeptId", user, "isDept", 0), Map.of("userOrDeptId", "d-power", "isDept", 1)))));
        JsonNode holders = ok(get("/custom/permission/selectUserOrDeptByRole?roleId=" + roleId, ADMIN));
        assertEquals("动力部-ID:d-power", holders.path("部门").get(0).asText());
        assertTrue(holders.path("人员").get(0).asText().endsWith("-ID:" + user));

        JsonNode all = ok(post("/custom/permission/getPreAndRoleByCondition", ADMIN, Map.of()));
        assertTrue(all.path("totalCount").asInt() >= 3);
        // The department filter matches a part of the name: 动力 finds 动力部. In queryPerms the slash
        // of the path comes back as a hyphen.
        JsonNode byDept = ok(post("/custom/permission/getPreAndRoleByCondition", ADMIN, Map.of("department", "动力", "roleName", "改名角色")));
        assertEquals("动力部", byDept.path("list").get(0).path("department").asText());
        assertEquals("玉柴发动机数据-进气系统", byDept.path("list").get(0).path("queryPerms").asText());

        JsonNode menus = ok(get("/custom/permission/selectMenus", ADMIN));
        assertTrue(menus.findValues("menu").stream().anyMatch(m -> m.asText().equals("玉柴发动机数据")));

        byte[] xlsx = exchange(HttpMethod.GET, "/custom/permission/exportPreAndRole", ADMIN, null, null).getBody();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().doReadSync();
        assertTrue(rows.stream().anyMatch(row -> row.containsValue("改名角色")), rows.toString());

        // Removing the role takes its permissions from the bound user, so the user's lookup comes
        // back empty. An empty roleID is refused with its own message rather than passing as a
        // no-op.
        ok(get("/custom/permission/removeRoles?roleID=" + roleId + "&userID=" + ADMIN, ADMIN));
        assertEquals(0, ok(get("/custom/permission/selectPersByUser?userOrDepID=" + user, ADMIN)).size());
        assertEquals("删除的角色为空", error(get("/custom/permission/removeRoles?roleID=&userID=" + ADMIN, ADMIN)));
    }

    @Test
    void newPermissionsAndBindingsReplaceTheOldOnes() {
        String first = newUser(unique("甲"), "d-rd");
        String second = newUser(unique("乙"), "d-rd");
        String roleId = grant(first, 2, "对标报告");
        // updatePerForRole replaces the role's permission set, so only 基础管理模块 at level 1 is left.
        ok(post("/custom/permission/updatePerForRole", ADMIN, List.of(Map.of("roleId", roleId,
                "permissionPath", "基础管理模块", "parameterPer", 1, "userId", ADMIN))));
        // The binding replaces the earlier holders: first loses every permission and second gets
        // only the single new one.
        ok(post("/custom/permission/userRoleBinding", ADMIN, Map.of("roleId", roleId, "userOrDept",
                List.of(Map.of("userOrDeptId", second, "isDept", 0)))));

        assertEquals(0, ok(get("/custom/permission/selectPersByUser?userOrDepID=" + first, ADMIN)).size());
        JsonNode granted = ok(get("/custom/permission/selectPersByUser?userOrDepID=" + second, ADMIN));
        assertEquals(1, granted.size());
        assertEquals("基础管理模块", granted.get(0).path("permissionPath").asText());
        // a page past the end is clamped to the last one
        assertEquals(1, ok(post("/custom/permission/getPreAndRoleByCondition", ADMIN,
                Map.of("pageNum", 99, "pageSize", 1))).path("list").size());
    }
}
