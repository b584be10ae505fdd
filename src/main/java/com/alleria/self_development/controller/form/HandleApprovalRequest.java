/*
 * Submits one user's decision on an approval flow; the flow ID, user and result are required,
 * while the opinion text may be left out.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class HandleApprovalRequest {

  @NotBlank(message = "审批表不能为空")
  private String flowId;

  @NotBlank(message = "审批人不能为空")
  private String userId;

  private String opinion;

  @NotBlank(message = "审核结果不能为空")
  private String result;
}
