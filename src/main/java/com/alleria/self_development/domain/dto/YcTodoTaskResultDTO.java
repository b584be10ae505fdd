/*
 * One to-do row: title, system name, update date, activity label and link url.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class YcTodoTaskResultDTO {
    private String title;

    private String systemName;

    private String updateDate;

    private String activityLabel;

    private String url;
}
