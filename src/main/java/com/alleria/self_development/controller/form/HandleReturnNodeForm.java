/*
 * Holds four string fields, each rejected by Bean Validation when null, empty or only whitespace;
 * Lombok @Data supplies the accessors.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class HandleReturnNodeForm {
    @NotBlank(message = "流程不能为空")
    private String flowId;

    @NotBlank(message = "节点不能为空")
    private String nodeName;

    @NotBlank(message = "创建人不能为空")
    private String createUserId;

    @NotBlank(message = "处理人不能为空")
    private String processUserId;
}
