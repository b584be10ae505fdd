/*
 * One to-do row: title, creation date, activity name, system name and link url.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class YcTodoTaskCommonResultDTO {
    private String title;

    private String createDate;

    private String activityName;

    private String systemName;

    private String url;
}
