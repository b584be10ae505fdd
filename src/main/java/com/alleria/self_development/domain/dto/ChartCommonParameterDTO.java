/*
 * Carries a common id and name together with the list of chart parameter records grouped under
 * them.
 */
package com.alleria.self_development.domain.dto;

import com.alleria.self_development.domain.pojo.ChartCommonParameterPojo;

import java.util.List;

import lombok.Data;

@Data
public class ChartCommonParameterDTO {
    private String commonId;
    private String commonName;
    private List<ChartCommonParameterPojo> charts;
}
