/*
 * Binds a flow id and an optional template id, and bean validation requires only the flow id to be
 * non-blank.
 */
package com.alleria.self_development.controller.form;

import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Lombok equals and hashCode compare both fields.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString(callSuper = false,includeFieldNames = true)
@NoArgsConstructor(access=AccessLevel.PUBLIC)
public class ApprovalFlowForm {

    /**
     * 流程Id
     */
    @NotBlank(message = "流程不能为空")
    private String flowId;

    /**
     * 表头Id
     */
    private String templateId;

}
