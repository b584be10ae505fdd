/*
 * Pairs parameter strings with model views in one Lombok data holder.
 */
package com.alleria.self_development.domain.view;

import java.util.List;

import lombok.Data;

@Data
public class AnalysisModelParamterViewAndParam {
    List<String> paramList;
    List<AnalysisModelParamterView> pojos;
}
