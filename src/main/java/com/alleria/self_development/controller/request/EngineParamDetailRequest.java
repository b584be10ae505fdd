package com.alleria.self_development.controller.request;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 发动机参数明细请求
 */
@Data
public class EngineParamDetailRequest {

    /** 负责人ID */
    private String responsiblePersonId;

    /** 发动机型号ID (必填) */
    @NotBlank(message = "发动机型号ID不能为空")
    private String engineModelID;

    /** 参数版本 */
    private Integer parameterVersion;

    /** 型号产品名 */
    private String modelProdName;

    /** 子系统名称 */
    private String subsystemName;

    /** 子系统+零部件名称路径 (必填) */
    @NotEmpty(message = "子系统+零部件名称路径不能为空")
    private List<String> subsystemParts;

    /** 参数类型 */
    private String parameterType;

    /** 大版本号 */
    private Integer majorVersion;

    /** 小版本号 */
    private String minorVersion;

    /** 版本状态 */
    private String versionStatus;

    /** 填写者ID */
    private String filledById;

    /** 操作类型 */
    private String operation;
}
