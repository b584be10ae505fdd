/*
 * Serves analysis queries under /custom/analysis by delegating each one to
 * AnalysisCommonParametersService. The three queries list the available models, build a report for
 * chosen models and run a fuzzy model search. Each service result is returned unchanged as
 * Response data.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.request.ReportRequest;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.view.AnalysisModelParamterViewAndParam;
import com.alleria.self_development.service.AnalysisCommonParametersService;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.constraints.NotEmpty;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/analysis")
public class AnalysisCommonController {

    @Resource
    AnalysisCommonParametersService analysisCommonParametersService;

    /**
     * 获取评估鉴定 中的model
     *
     * @param userId userId
     * @return list
     */
    @GetMapping("/getAvailableParameters")
    public Response getAvailableParameters(@RequestParam(required = false) String userId) {
        // userId is optional, so the service receives null when the query parameter is absent.
        List<String> lists = this.analysisCommonParametersService.getAvailableParameters(userId);
        return Response.ok().data(lists);
    }

    /**
     * 获取报表数据
     *
     * @param models 模型列表
     */
    @PostMapping("/showReport")
    public Response showReport(@NotEmpty @RequestBody List<String> models) {
        // The body is a plain JSON array of model strings, such as ["a","b"]. The service combines
        // them into one view-and-parameters report object.
        AnalysisModelParamterViewAndParam report = this.analysisCommonParametersService.showReport(models);
        return Response.ok().data(report);
    }

    /**
     * 应用模糊查询
     *
     * @param request 查询条件
     */
    @PostMapping("/selectModelByLike")
    public Response selectModelByLike(@RequestBody ReportRequest request) {
        // The matching rules live in the service. ReportRequest carries the criteria, and the
        // matching DataEntryEngineModelPojo list is returned as is.
        List<DataEntryEngineModelPojo> lists = this.analysisCommonParametersService.selectModelByLike(request);
        return Response.ok().data(lists);
    }

}
