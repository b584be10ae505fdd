/*
 * One approval action: which approval, by whom, the operator value and a comment.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class HandleApprovalDTO {
    private String approvalId;

    private String userId;

    private String operator;

    private String comment;
}
