/*
 * Holds a response made of a code, a message, an untyped row list and a total count.
 */
package com.alleria.self_development.common;

import java.util.List;

import lombok.Data;

@Data
public class YcTaskResult {
    private String code;

    private String msg;

    private List<?> table;

    private Long total;
}
