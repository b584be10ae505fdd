/*
 * Maps the two parameter-template permission levels to codes 1 and 2, and looks them up from a
 * stored code or display text, returning null for null or unmatched input.
 */
package com.alleria.self_development.domain.enums;

import lombok.Getter;

/**
 * 参数模板 流程 权限
 */
@Getter
public  enum  ParamPermissionEnum {

    REVIEW(1,"查看"),
    EDITOR(2,"编辑")
    ;

    private final Integer code;
    private final String desc;

    ParamPermissionEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static ParamPermissionEnum getByCode(Integer code) {
        if (code == null){
            return null;
        }
        for (ParamPermissionEnum status :values()) {
            if (status.code.equals(code)){
                return status;
            }
        }
        return null;
    }

    /**
     * Matching uses exact String.equals, so text with surrounding spaces returns null.
     */
    public static ParamPermissionEnum getByDesc(String desc) {
        if (desc == null){
            return null;
        }
        for (ParamPermissionEnum status :values()) {
            if (status.desc.equals(desc)){
                return status;
            }
        }
        return null;
    }
}
