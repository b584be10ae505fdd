package com.alleria.self_development.controller.form;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 更新参数请求体
 */
@Data
public class UpdateParameterForm {
    /**
     * 模板Id
     */
    @NotBlank(message = "模板不能为空")
    private String templateRowId;

    /**
     * 参数列表
     */
    @Valid
    @NotEmpty(message = "请至少修改一项参数")
    private List<ParameterForm> parameterForms;

    /**
     * 用户Id
     */
    @NotBlank(message = "用户不能为空")
    private String userId;
}
