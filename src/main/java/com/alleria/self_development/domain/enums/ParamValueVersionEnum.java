/*
 * Maps the five publication states of a benchmark parameter version to codes 0 to 4 and back,
 * scanning values() and returning null for null or unknown input.
 */
package com.alleria.self_development.domain.enums;

import lombok.Getter;

/**
 *  对标参数 版本发布状态：0：已通过； 1： 草稿;  2：审核中；3：已撤回；4：已拒绝
 */
@Getter
public  enum  ParamValueVersionEnum {

    PASSED(0,"已通过"),
    DRAFT(1,"草稿"),
    UNDER(2,"审核中"),
    WITHDRAWN(3,"已撤回"),
    REFUSE(4,"已拒绝")
    ;

    private final Integer code;
    private final String desc;

    ParamValueVersionEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Integer.equals compares values, so a boxed code such as 2 read from a database row resolves
     * to UNDER even when it is a distinct Integer object.
     */
    public static ParamValueVersionEnum getByCode(Integer code) {
        if (code == null){
            return null;
        }
        for (ParamValueVersionEnum status :values()) {
            if (status.code.equals(code)){
                return status;
            }
        }
        return null;
    }

    public static ParamValueVersionEnum getByDesc(String desc) {
        if (desc == null){
            return null;
        }
        for (ParamValueVersionEnum status :values()) {
            if (status.desc.equals(desc)){
                return status;
            }
        }
        return null;
    }
}
