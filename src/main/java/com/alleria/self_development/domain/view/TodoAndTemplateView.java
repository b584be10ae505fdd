/*
 * Row of the template approval list: one flow of type 1 joined to the template it approves and to
 * the configuration row of its current node. The template's name and version come from that
 * template row, currentUsers carries the node's raw assignees, and username and currentApprovers
 * are outside the query's select list.
 */
package com.alleria.self_development.domain.view;

import com.alleria.self_development.domain.pojo.ApprovalXdapUsersPojo;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;

/**
 * 模板审批流程列表：流程、模板及当前节点审批人
 */
@Data
@SQLQuery({
        // A flow without a config row for its current node still appears, with nodeName and
        // currentUsers null. #templateName skips its filter only when null, #status when null or
        // empty, and #createdTime only when empty; creators outside #ids are never listed, and
        // rows come newest first.
        @SQL(view = "getAllApproval", sql = "SELECT f.id AS flow_id, f.template_id, t.template_name, t.version, " +
                "f.process_title, f.flow_status, f.current_node, c.node_name, f.create_by, f.created_time, c.assignees AS current_users " +
                "FROM yfsjglpt_model_approval_flow f " +
                "INNER JOIN yfsjglpt_model_template t ON t.id = f.template_id " +
                "LEFT JOIN approval_config c ON c.approval_id = f.id AND c.node_order = f.current_node " +
                "WHERE f.flow_type = 1 " +
                "AND (#templateName IS NULL OR t.template_name LIKE CONCAT('%', #templateName, '%')) " +
                "AND (#status IS NULL OR #status = '' OR f.flow_status = #status) " +
                "AND (#createdTime = '' OR DATE(f.created_time) = #createdTime) " +
                "AND f.create_by IN (#ids) " +
                "ORDER BY f.created_time DESC")
})
public class TodoAndTemplateView {
    private String flowId;
    private String templateId;
    private String templateName;
    private Integer version;
    private String processTitle;
    private String flowStatus;
    private Integer currentNode;
    private String nodeName;
    private String createBy;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp createdTime;
    private String currentUsers;
    private String username;
    private List<ApprovalXdapUsersPojo> currentApprovers;
}
