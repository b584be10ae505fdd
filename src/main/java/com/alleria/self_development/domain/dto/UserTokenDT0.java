/*
 * Lombok bean holding one access_token string, with the field name kept in snake_case.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class UserTokenDT0 {

    private String access_token;
}
