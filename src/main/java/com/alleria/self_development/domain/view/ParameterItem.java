/*
 * Pairs a parameter id with a flag saying whether it is global.
 */
package com.alleria.self_development.domain.view;

import lombok.Data;

@Data
public class ParameterItem {
    private String parameterId; //参数id
    private Integer isGlobal; //是否是全局参数
}
