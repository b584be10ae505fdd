/*
 * Declares queries that group EngineParamDetailPojo records into string-keyed maps, either by
 * parts name or by version, along with several exports written to a servlet response. The batch
 * lookup takes engine model records and returns one flat list of details. selectTCFromDB narrows
 * a model's results by a list of subsystem-part pairs.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.AnalysisRequest;
import com.alleria.self_development.controller.request.AnalysisVerRequest;
import com.alleria.self_development.controller.request.ModelComparisonExportRequest;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface TcDataQueryService {
    Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsName(AnalysisRequest analysisRequest);

    /**
     * Takes the same request type and returns the same result shape as tcDataSelectAllByPartsName.
     */
    Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsNameBack(AnalysisRequest analysisRequest);

    /**
     * excelExportA and excelExportB take only the response, so what they export is fixed by the
     * implementation and not by any caller input.
     */
    void excelExportA(HttpServletResponse response);

    void excelExportB(HttpServletResponse response);

    /**
     * 导出模型库对比页面
     * @param modelComparisonExportRequest
     * @param response
     */
    void modelComparisonExport(ModelComparisonExportRequest modelComparisonExportRequest, HttpServletResponse response);


    /**
     * 多版本查询
     * @param analysisVerRequest
     * @return
     */
    Map<String, List<EngineParamDetailPojo>> tcDataSelectByVersion(AnalysisVerRequest analysisVerRequest);

    /**
     * Takes many model records in one call and returns a single combined list, not one list per
     * model.
     */
    List<EngineParamDetailPojo> tcDataSelectAllByproductNumberBatch(List<DataEntryEngineModelPojo> dataEntryEngineModelPojos);

    List<EngineParamDetailPojo> selectTCFromDB(String modelId, List<String> subsystemParts);

}
