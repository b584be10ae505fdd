/*
 * Holds the fields of one template parameter entry as a plain mutable bean. Every field is a
 * String except classificationNumber, which is a Long. No field carries a validation constraint,
 * so any of them may be null.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields.
 */
@Data
public class TemplateForm {

    /**
     * 子系统名称
     */
    private String subsystemName;

    /**
     * 参数类型
     */
    private String parameterType;

    /**
     *部件名称
     */
    private String partsName;

    /**
     * 参数名称
     */
    private String parameterName;

    /**
     * 单位
     */
    private String  unit;

    /**
     * 参数获取处
     */
    private String parameterSource;

    /**
     * 计算公式
     */
    private String calculationFormula;

    /**
     * 部门
     */
    private String department;

    /**
     * 备注
     */
    private String remarks;

    /**
     * 参数模板名称
     */
    private String parameterTemplateName;

    //数据来源
    private String dataSource;

    /**
     * 归类编号
     */
    private Long classificationNumber;

    /**
     *是否为公告参数
     */
    private String isAnnouncementParameters;

    //参数类型
    private String type;

    //公式或数字
    private String numberOrFormula;


    /**
     * 模板名称
     */
    private String templateName;

}
