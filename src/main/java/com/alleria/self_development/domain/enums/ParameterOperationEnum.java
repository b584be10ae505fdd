/*
 * Tags how a parameter changed with a lowercase code and display text, and lookup by code falls
 * back to UNCHANGED instead of null.
 */
package com.alleria.self_development.domain.enums;

import java.util.Arrays;

import lombok.Getter;

/**
 * 参数操作
 * 新增，更新，删除，如果无其他操作，则为未修改的
 */
@Getter
public enum ParameterOperationEnum {

    INSERT("insert","新增"),
    UPDATE("update", "更新"),
    DELETE("delete", "删除"),
    UNCHANGED("unchanged", "未修改");

    private final String code;
    private final String description;

    ParameterOperationEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    // 根据 code 获取对应的枚举值
    public static ParameterOperationEnum fromCode(String code) {
        // Matching is case-sensitive, so "INSERT" or a null argument fails every filter and yields
        // UNCHANGED.
        return Arrays.stream(ParameterOperationEnum.values())
                .filter(operation -> operation.code.equals(code))
                .findFirst()
                .orElse(UNCHANGED); // 默认返回未修改
    }

}
