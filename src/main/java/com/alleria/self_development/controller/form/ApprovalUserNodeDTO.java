/*
 * Describes one approval step: its name, its position in the sequence and the users assigned to
 * handle it.
 */
package com.alleria.self_development.controller.form;

import com.alleria.api.moudle.user.pojo.XdapUsers;

import java.util.List;

import lombok.Data;

@Data
public class ApprovalUserNodeDTO {
  private String nodeName;
  private List<XdapUsers> assignees;
  private Integer nodeOrder;
}
