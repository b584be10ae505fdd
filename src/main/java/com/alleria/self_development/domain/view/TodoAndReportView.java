/*
 * Row of the benchmarking report list: every report column inherited from BenchmarkingReportPojo,
 * plus the id, title, status and current node of that report's newest type-2 flow. A report with
 * no such flow still appears, with the four flow fields null.
 */
package com.alleria.self_development.domain.view;

import com.alleria.self_development.domain.pojo.BenchmarkingReportPojo;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 对标报告列表：未删除的报告及其最新的报告审批流程
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SQLQuery({
        // The correlated subquery picks one flow per report, the newest by created_time through
        // LIMIT 1, so a report with several flows yields one row rather than one per flow. Only
        // rows with is_delete 0 are listed, newest upload first. Each text filter is skipped when
        // null or empty and otherwise matches as a substring, while status must match exactly.
        @SQL(view = "getAllReport", sql = "SELECT r.*, f.id AS flow_id, f.process_title AS flow_title, f.flow_status, f.current_node " +
                "FROM yfsjglpt_model_benchmarking_report r " +
                "LEFT JOIN yfsjglpt_model_approval_flow f ON f.id = (SELECT f2.id FROM yfsjglpt_model_approval_flow f2 " +
                "WHERE f2.template_id = r.id AND f2.flow_type = 2 ORDER BY f2.created_time DESC LIMIT 1) " +
                "WHERE r.is_delete = 0 " +
                "AND (#title IS NULL OR #title = '' OR r.title LIKE CONCAT('%', #title, '%')) " +
                "AND (#manufacturerName IS NULL OR #manufacturerName = '' OR r.manufacturer_name LIKE CONCAT('%', #manufacturerName, '%')) " +
                "AND (#modelName IS NULL OR #modelName = '' OR r.model_name LIKE CONCAT('%', #modelName, '%')) " +
                "AND (#productNumber IS NULL OR #productNumber = '' OR r.product_number LIKE CONCAT('%', #productNumber, '%')) " +
                "AND (#module IS NULL OR #module = '' OR r.module LIKE CONCAT('%', #module, '%')) " +
                "AND (#plate IS NULL OR #plate = '' OR r.plate LIKE CONCAT('%', #plate, '%')) " +
                "AND (#platform IS NULL OR #platform = '' OR r.platform LIKE CONCAT('%', #platform, '%')) " +
                "AND (#series IS NULL OR #series = '' OR r.series LIKE CONCAT('%', #series, '%')) " +
                "AND (#marketSegment IS NULL OR #marketSegment = '' OR r.market_segment LIKE CONCAT('%', #marketSegment, '%')) " +
                "AND (#projectName IS NULL OR #projectName = '' OR r.project_name LIKE CONCAT('%', #projectName, '%')) " +
                "AND (#projectNumber IS NULL OR #projectNumber = '' OR r.project_number LIKE CONCAT('%', #projectNumber, '%')) " +
                "AND (#status IS NULL OR #status = '' OR r.status = #status) " +
                "ORDER BY r.upload_time DESC")
})
public class TodoAndReportView extends BenchmarkingReportPojo {
    private String flowId;
    private String flowTitle;
    private String flowStatus;
    private Integer currentNode;
}
