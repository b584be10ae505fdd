/*
 * Pairs a subsystem string with its parameter views; Lombok @Data generates accessors.
 */
package com.alleria.self_development.controller.form;

import com.alleria.self_development.domain.view.ParametersView;

import java.util.List;

import lombok.Data;

@Data
public class ModelCommonItem {
    List<ParametersView> parameters;
    private String subsystem;
}
