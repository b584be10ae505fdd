/*
 * Holds the result of operations such as imports. Lombok generates the accessors, equals/hashCode,
 * and the no-arg and all-field constructors.
 */
package com.alleria.self_development.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MyResponse {
    /**
     * 是否成功
     */
    private boolean flag;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 返回数据
     */
    private String data;

    /**
     *  errors
     */
    private List<String> errors;

    /**
     * 已导入信息
     */
    private StringBuilder hasImported;

    /**
     * Leaves message and data null. A null flag argument throws on unboxing into the primitive
     * boolean field.
     */
    public MyResponse(Boolean flag, List<String> errors, StringBuilder hasImported) {
        this.flag = flag;
        this.errors = errors;
        this.hasImported = hasImported;
    }
}
