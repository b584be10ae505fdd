/*
 * Binds the user, report and flow ids for one request, each marked @NotBlank so that a missing or
 * whitespace-only value fails validation.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString(callSuper = false,includeFieldNames = true)
@NoArgsConstructor(access=AccessLevel.PUBLIC)
public class ApprovalPersonForm {

    @NotBlank(message = "创建者不能为空")
    private String userId;

    /**
     * 评审id
     */
    @NotBlank(message = "报告不能为空")
    private String reportId;

    /**
     * This check matches the one on flowId in the flow form, which has no templateId here.
     */
    @NotBlank(message = "流程不能为空")
    private String flowId;
}
