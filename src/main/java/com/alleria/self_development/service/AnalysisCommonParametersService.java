/*
 * Declares analysis report queries: building a report view from a list of model ids, matching
 * engine models from a report request, and listing the parameters available to a user.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.ReportRequest;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.view.AnalysisModelParamterViewAndParam;

import java.util.List;

public interface AnalysisCommonParametersService {
    AnalysisModelParamterViewAndParam showReport(List<String> models);

    List<DataEntryEngineModelPojo> selectModelByLike(ReportRequest reportRequest);

    List<String> getAvailableParameters(String userId);
}
