/*
 * Input for saving a named set of common parameters: a name and a creator that must not be blank,
 * and a list of ParameterItem entries that must be non-null and hold at least one item.
 */
package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.view.ParameterItem;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class ModelCommonParameterInsertForm {
    @NotBlank(message = "常用名不能为空")
    private String commonName;

    @NotBlank(message = "创建者不能为空")
    private String userId;

    @NotEmpty(message = "参数不能为空")
    private List<ParameterItem> parameters;
}
