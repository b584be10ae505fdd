/*
 * Identifies who fills in a record: the user and the department by ID and name, plus the subsystem
 * and part name, all five required.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class FilledPersonForm {

  @NotBlank(message = "部门不能为空")
  private String departmentId;

  @NotBlank(message = "用户不能为空")
  private String userId;

  @NotBlank(message = "部门名不能为空")
  private String department;

  @NotBlank(message = "子系统不能为空")
  private String subsystem;

  @NotBlank(message = "零部件名不能为空")
  private String partsName;


}
