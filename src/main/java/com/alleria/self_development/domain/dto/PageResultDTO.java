/*
 * Holds one page of results in list, with a separately set totalCount.
 */
package com.alleria.self_development.domain.dto;

import java.util.List;

import lombok.Data;

@Data
public class PageResultDTO<T> {

    private List<T> list;

    private long totalCount;
}
