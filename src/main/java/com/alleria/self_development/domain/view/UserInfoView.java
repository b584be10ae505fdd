/*
 * Pairs a username with a list of department strings.
 */
package com.alleria.self_development.domain.view;

import java.util.List;

import lombok.Data;

@Data
public class UserInfoView {
    private String username;

    private List<String> departments;
}
