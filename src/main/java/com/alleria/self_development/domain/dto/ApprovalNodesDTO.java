/*
 * Bundles a process title, explanation and flow id with its user node list, whose type comes from
 * the controller form package.
 */
package com.alleria.self_development.domain.dto;

import com.alleria.self_development.controller.form.ApprovalUserNodeDTO;

import java.util.List;

import lombok.Data;

@Data
public class ApprovalNodesDTO {

    private String processTitle;

    private List<ApprovalUserNodeDTO> nodeList;

    private String explanation;

    private String flowId;
}
