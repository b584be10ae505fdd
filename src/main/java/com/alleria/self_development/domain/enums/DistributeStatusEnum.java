/*
 * Maps four distribution states to codes starting at 1, and resolves a stored code or text back to
 * a state by scanning values(), returning null for null or unknown input.
 */
package com.alleria.self_development.domain.enums;

import lombok.Getter;

/**
 * 分发状态枚举
 */
@Getter
public  enum  DistributeStatusEnum {

    DISTRIBUTED(1,"已分发"),
    UNDISTRIBUTED(2,"未分发"),
    PART(3,"部分分发"),
    COMPLETE(4,"已完成")
    ;

    private final Integer code;
    private final String desc;

    DistributeStatusEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Example: code 3 returns PART, while code 0 returns null because numbering starts at 1.
     */
    public static DistributeStatusEnum getByCode(Integer code) {
        if (code == null){
            return null;
        }
        for (DistributeStatusEnum status :values()) {
            if (status.code.equals(code)){
                return status;
            }
        }
        return null;
    }

    public static DistributeStatusEnum getByDesc(String desc) {
        if (desc == null){
            return null;
        }
        for (DistributeStatusEnum status :values()) {
            if (status.desc.equals(desc)){
                return status;
            }
        }
        return null;
    }
}
