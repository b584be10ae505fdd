/*
 * Covers responsible-person and filled-person records: at most one responsible person per
 * department and subsystem, plus fillers per part. It also covers the Excel template, the import
 * and export round trip, and the department and user pickers. The tests call HTTP endpoints and
 * use JdbcTemplate directly to seed template and parameter rows and to clear imported rows. Each
 * subsystem name comes from unique, and ofSubsystem narrows the shared listings to the current
 * test's rows.
 */
package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.utils.DescriptionWriteUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class ResponsiblePersonTest extends ApiTest {

    /**
     * Writes rows that no endpoint here creates, and deletes imported rows so the same workbook
     * can be imported again.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Reads the user from the xdap_app_1000 datasource, so names and user numbers can be compared
     * with what the endpoints return.
     */
    private XdapUsers user(String id) {
        return queryFactory.buildFromDatasource("xdap_app_1000").eq("id", id).doQueryFirst(XdapUsers.class);
    }

    /**
     * The workbook names a user by username and user number, not by id. A user whose pair is in no
     * user table gives a row the import must report.
     */
    private static ResponsiblePersonPojo row(String department, String subsystem, XdapUsers user) {
        ResponsiblePersonPojo row = new ResponsiblePersonPojo();
        row.setDepartment(department);
        row.setSubsystem(subsystem);
        row.setUsername(user.getUsername());
        row.setUserAccount(user.getUserNumber());
        return row;
    }

    /**
     * Posts the workbook as a multipart upload with the admin's userId as a form field. The caller
     * inspects the answer, which may list rows that were not imported.
     */
    private JsonNode importRows(byte[] workbook) {
        MultiValueMap<String, Object> fields = new LinkedMultiValueMap<>();
        fields.add("userId", ADMIN);
        return upload("/custom/responsible/import", ADMIN, "责任人.xlsx", workbook, fields);
    }

    /**
     * Reads one page of up to 1000 rows and keeps those whose subsystem matches exactly. Rows past
     * the first 1000 are not seen.
     */
    private List<JsonNode> ofSubsystem(String path, String subsystem) {
        JsonNode page = ok(get(path + "?pageNumber=1&pageSize=1000", ADMIN));
        return StreamSupport.stream(page.path("result").spliterator(), false)
                .filter(p -> subsystem.equals(p.path("subsystem").asText())).collect(Collectors.toList());
    }

    @Test
    void responsibleAndFilledPersonsAreSavedListedUpdatedAndDeleted() {
        String subsystem = unique("进气系统");
        String person = newUser(unique("责任人"), "d-rd");
        String other = newUser(unique("接替人"), "d-rd");
        Map<String, Object> form = Map.of("departmentId", "d-rd", "department", "研发部", "userId", person, "subsystem", subsystem);
        ok(post("/custom/responsible/saveResponsiblePerson", ADMIN, form));
        // A second record for the same department and subsystem is refused.
        assertEquals("一个部门和子系统只能有一个责任人", error(post("/custom/responsible/saveResponsiblePerson", ADMIN, form)));
        // d-sales is 营销总部, which is not found under 研发总院, so the save is refused although user and
        // subsystem are valid.
        assertEquals("在研发总院，找不到该部门", error(post("/custom/responsible/saveResponsiblePerson", ADMIN,
                Map.of("departmentId", "d-sales", "department", "营销总部", "userId", person, "subsystem", subsystem))));
        Map<String, Object> filled = Map.of("departmentId", "d-rd", "department", "研发部", "userId", other, "subsystem", subsystem, "partsName", "进气管");
        ok(post("/custom/responsible/saveFilledPerson", ADMIN, filled));
        // The same filler for the same department, subsystem and part is refused as a duplicate.
        assertEquals("请不要重复新增填写人", error(post("/custom/responsible/saveFilledPerson", ADMIN, filled)));

        List<JsonNode> responsible = ofSubsystem("/custom/responsible/getDeptResponsible", subsystem);
        assertEquals(1, responsible.size());
        // The listing shows the username from the user table, not the id that was posted.
        assertEquals(user(person).getUsername(), responsible.get(0).path("username").asText());
        assertEquals(List.of("进气管"), ofSubsystem("/custom/responsible/getDeptFilled", subsystem).stream()
                .map(p -> p.path("partsName").asText()).collect(Collectors.toList()));
        // True for the saved person, false for a fresh user with no record.
        assertTrue(ok(get("/custom/responsible/isResponsiblePerson?userId=" + person, ADMIN)).asBoolean());
        assertFalse(ok(get("/custom/responsible/isResponsiblePerson?userId=" + newUser(unique("路人"), "d-rd"), ADMIN)).asBoolean());

        // The rowId from the listing is the handle for both update and delete.
        String rowId = responsible.get(0).path("rowId").asText();
        // The update keeps the row and swaps the person, so the subsystem now lists other as
        // responsible.
        ok(post("/custom/responsible/updateResponsiblePerson", ADMIN, Map.of("rowId", rowId, "departmentId", "d-rd",
                "department", "研发部", "userId", other, "subsystem", subsystem)));
        assertEquals(other, ofSubsystem("/custom/responsible/getDeptResponsible", subsystem).get(0).path("userId").asText());
        String filledRow = ofSubsystem("/custom/responsible/getDeptFilled", subsystem).get(0).path("rowId").asText();
        ok(post("/custom/responsible/updateFilledPerson", ADMIN, Map.of("rowId", filledRow, "departmentId", "d-rd",
                "department", "研发部", "userId", person, "subsystem", subsystem, "partsName", "节气门")));
        assertEquals("节气门", ofSubsystem("/custom/responsible/getDeptFilled", subsystem).get(0).path("partsName").asText());
        // Both ids appear for the pair: other became responsible in the update above, and person
        // is now the filler after the filled row was updated to them.
        assertTrue(ok(get("/custom/responsible/getUserBydepartment?deptName=研发部&subsystem=" + subsystem, ADMIN))
                .findValuesAsText("id").containsAll(List.of(person, other)));
        ok(get("/custom/responsible/deleteResponsiblePerson?rowId=" + rowId, ADMIN));
        assertEquals(0, ofSubsystem("/custom/responsible/getDeptResponsible", subsystem).size());

        assertTrue(ok(get("/custom/responsible/getResponsibleDepartment", ADMIN)).findValuesAsText("name").contains("试验部"));
        // The subsystem is expected in getAllSubsystem only after these three rows exist: a
        // COMPLETE template, a parameter in the subsystem, and the link between them. The unique
        // subsystem string is reused as every id and as the template name.
        jdbc.update("INSERT INTO yfsjglpt_model_template (id, template_name, version, status) VALUES (?, ?, 1, 'COMPLETE')", subsystem, subsystem);
        jdbc.update("INSERT INTO yfsjglpt_model_parameter (id, subsystem_name, parameter_name) VALUES (?, ?, '进气温度')", subsystem, subsystem);
        jdbc.update("INSERT INTO yfsjglpt_model_parameter_and_template (id, template_id, parameter_id) VALUES (?, ?, ?)", subsystem, subsystem, subsystem);
        assertTrue(ok(get("/custom/responsible/getAllSubsystem", ADMIN)).toString().contains(subsystem));
    }

    @Test
    void workbooksOfResponsiblePersonsImportAndExport() throws Exception {
        String subsystem = unique("燃油系统");
        XdapUsers first = user(newUser(unique("导入甲"), "d-rd"));
        XdapUsers second = user(newUser(unique("导入乙"), "d-test"));
        XdapUsers unknown = new XdapUsers();
        unknown.setUsername(unique("查无此人"));
        unknown.setUserNumber("X0000");

        byte[] template = exchange(HttpMethod.GET, "/custom/responsible/getImportTemplate", ADMIN, null, null).getBody();
        List<Map<Integer, String>> templateRows = EasyExcel.read(new ByteArrayInputStream(template)).sheet().doReadSync();
        // The first row read from the downloaded template starts with the first field description,
        // the same array the write below gives to DescriptionWriteUtils.
        assertEquals(ResponsiblePersonPojo.getFieldDescriptions()[0], templateRows.get(0).get(0));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the workbook in the template's shape: two known users on one subsystem in
        // different departments, and the unknown user on a second subsystem.
        EasyExcel.write(out, ResponsiblePersonPojo.class).registerWriteHandler(new DescriptionWriteUtils(ResponsiblePersonPojo.getFieldDescriptions()))
                .sheet("责任人").doWrite(List.of(row("研发部", subsystem, first), row("试验部", subsystem, second), row("研发部", subsystem + "2", unknown)));
        JsonNode answer = importRows(out.toByteArray());
        // The unknown user's name appears in the answer as an unimported row, while both good rows
        // still land. That gives two responsible persons for the subsystem.
        assertTrue(answer.toString().contains(unknown.getUsername()), answer.toString());
        assertEquals(2, ofSubsystem("/custom/responsible/getDeptResponsible", subsystem).size());

        byte[] exported = exchange(HttpMethod.GET, "/custom/responsible/export", ADMIN, null, null).getBody();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(exported)).sheet().doReadSync();
        // By column index, the export puts the subsystem in column 1 and the user number in column
        // 3.
        assertTrue(rows.stream().anyMatch(r -> subsystem.equals(r.get(1)) && first.getUserNumber().equals(r.get(3))), rows.toString());

        // Deleting the rows first keeps the re-import from being refused as a duplicate. Importing
        // the exported file then rebuilds both rows, so the export output is valid import input.
        jdbc.update("DELETE FROM yfsjglpt_model_responsible_person WHERE subsystem = ?", subsystem);
        importRows(exported);
        assertEquals(2, ofSubsystem("/custom/responsible/getDeptResponsible", subsystem).size());
    }

    @Test
    void departmentsAndTheirUsersArePicked() {
        // With no departmentId the top-level departments come back; with d-root, its children.
        JsonNode top = ok(get("/custom/responsible/getSubDepartmentById", ADMIN));
        assertTrue(top.findValuesAsText("name").containsAll(List.of("研发总院", "营销总部")));
        JsonNode children = ok(get("/custom/responsible/getSubDepartmentById?departmentId=d-root", ADMIN));
        assertTrue(children.findValuesAsText("name").containsAll(List.of("研发部", "试验部", "动力部")));
        String name = unique("挑选");
        newUser(name, "d-power");
        // 赵六 is expected in d-power along with the new user. Adding key narrows the answer to
        // exactly the new user's name.
        assertTrue(ok(get("/custom/responsible/getUserByDepartmentId?departmentId=d-power", ADMIN)).findValuesAsText("username").contains("赵六"));
        JsonNode byKey = ok(get("/custom/responsible/getUserByDepartmentId?departmentId=d-power&key=" + name, ADMIN));
        assertEquals(List.of(name), byKey.findValuesAsText("username"));
        // An empty department id is refused, not read as "all departments".
        assertTrue(error(get("/custom/responsible/getUserByDepartmentId?departmentId=", ADMIN)).contains("部门ID不能为空"));

        // The answer carries the username and the list of department names for u-zhang.
        JsonNode info = ok(get("/custom/xdapDeptUsersPojo/getUserInfo?userId=u-zhang", ADMIN));
        assertEquals("张三", info.path("username").asText());
        assertEquals(List.of("研发部"), json.convertValue(info.path("departments"), List.class));
        // deptName is sent as a query parameter on a POST with no body. An unknown department
        // gives an empty list, not an error.
        assertTrue(ok(call(HttpMethod.POST, "/custom/xdapDeptUsersPojo/selectUsersByDept?deptName=试验部", ADMIN, null, null)).toString().contains("王五"));
        assertEquals(0, ok(call(HttpMethod.POST, "/custom/xdapDeptUsersPojo/selectUsersByDept?deptName=" + unique("无人部"), ADMIN, null, null)).size());
    }
}
