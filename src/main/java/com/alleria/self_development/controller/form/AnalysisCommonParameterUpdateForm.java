/*
 * Holds the same criteria lists and displacement bounds as the insert form, built the same way
 * with Lombok, but also puts a blank check on commonId, so the entry being changed must be named.
 */
package com.alleria.self_development.controller.form;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString(callSuper = false,includeFieldNames = true)
@NoArgsConstructor(access= AccessLevel.PUBLIC)
@Getter
@Setter
public class AnalysisCommonParameterUpdateForm {

    private List<String> modelName;

    private List<String> plate;

    /**
     * 平台
     */
    private List<String> platform;

    /**
     * 系别
     */
    private List<String> series;

    /**
     * 项目名称
     */
    private List<String> projectName;

    /**
     * 项目编号
     */
    private List<String> projectNumber;

    /**
     * 排放
     */
    private List<String> emission;

    /**
     * 最小排量
     */
    private Long displacementMin;

    /**
     * 最大排量
     */
    private Long displacementMax;

    /**
     * 燃烧方式
     */
    private List<String> combustionType;

    @NotBlank(message = "创建者不能为空")
    private String userId;

    @NotBlank(message = "常用名不能为空")
    private String commonName;

    /**
     * Unlike the insert form, a null, empty or whitespace-only id fails validation here.
     */
    @NotBlank(message = "常用不能为空")
    private String commonId;

}
