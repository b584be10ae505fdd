/*
 * Describes one row of an approval form: a single engine-model parameter, placed by subsystem and
 * part, with its value, unit and the reason given for changing it.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class ActivitiDataDTO {


    /**
     * 引擎型号名字
     */
    private String engineModelName;

    /**
     * 子系统类型
     */
    private String subsystemName;

    /**
     * 参数类型
     */
    private String parameterType;

    /**
     * 零件名字
     */
    private String partsName;

    /**
     * 参数名字
     */
    private String parameterName;

    /**
     * 参数值
     */
    private String parameterValue;

    /**
     * 计量单位
     */
    private String unit;

    /**
     * 变更理由
     */
    private String changeComment;
    
}
