/*
 * Carries the analysis inputs plus a parameter version, each checked by Bean Validation only when
 * a caller validates the object.
 */
package com.alleria.self_development.controller.request;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class AnalysisVerRequest {
    /**
     * 当前用户ID
     */
    @NotBlank(message = "用户ID不能为空")
    private String userID;

    /**
     * 机型ID
     */
    @NotBlank(message = "机型ID不能为空")
    private String engineModelID;

    /**
     * 子系统+零部件名称路径
     */
    @NotEmpty(message = "子系统+零部件名称路径不能为空")
    private List<String> subsystemParts;

    /**
     * 参数版本
     */
    @NotBlank(message = "参数版本不能为空")
    private String parameterVersion;
}
