/*
 * Lists three parameter operations as bare constants with no code or text.
 */
package com.alleria.self_development.domain.enums;

/**
 * 参数操作类型
 */
public enum ParamOperationEnum {

    INSERT, // 新增
    UPDATE, // 更新
    DELETE // 删除

}
