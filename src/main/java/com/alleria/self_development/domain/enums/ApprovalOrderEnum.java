/*
 * Maps the four approval steps to integer codes and display text, and turns a stored code or text
 * back into a step by scanning values(), returning null when the input is null or matches nothing.
 */
package com.alleria.self_development.domain.enums;

import lombok.Getter;

/**
 * 审批顺序 枚举
 *
 * 0： 校对
 * 1： 审核
 * 2： 会签
 * 3： 批准
 */
@Getter
public  enum  ApprovalOrderEnum {

    PROOFREAD(0,"校对"),
    REVIEW(1,"审核"),
    COUNTERSIGN(2,"会签"),
    APPROVE(3,"批准")
    ;

    private final Integer code;
    private final String desc;

    ApprovalOrderEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Example: code 2 yields COUNTERSIGN, while code 4 yields null, so callers must check for
     * null.
     */
    public static ApprovalOrderEnum getByCode(Integer code) {
        if (code == null){
            return null;
        }
        for (ApprovalOrderEnum status :values()) {
            if (status.code.equals(code)){
                return status;
            }
        }
        return null;
    }

    public static ApprovalOrderEnum getByDesc(String desc) {
        if (desc == null){
            return null;
        }
        for (ApprovalOrderEnum status :values()) {
            if (status.desc.equals(desc)){
                return status;
            }
        }
        return null;
    }
}
