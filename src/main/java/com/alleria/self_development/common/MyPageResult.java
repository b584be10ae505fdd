/*
 * Holds one page of results of type T with its total count and a status.
 */
package com.alleria.self_development.common;

import java.util.List;

import lombok.Data;

@Data
public class MyPageResult<T> {
    private Long count;

    private List<T> result;

    private String status;
}
