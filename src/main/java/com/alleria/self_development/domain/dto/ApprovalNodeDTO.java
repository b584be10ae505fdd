/*
 * Describes one approval step: its name, assignee list and position in order.
 */
package com.alleria.self_development.domain.dto;

import java.util.List;

import lombok.Data;

@Data
public class ApprovalNodeDTO {
    private String nodeName;
    private List<String> assignees;
    private Integer nodeOrder;
}
