/*
 * Lombok bean pairing a user id with an approval id.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

/**
 * 封装显示内容的dto
 *
 */
@Data
public class ShowActivitiDTO {


    private String userID;

    private String approvalId;

}
