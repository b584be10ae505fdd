/*
 * Exposes TC engine-parameter queries and Excel exports under /custom/tcDataQuery, with each
 * handler forwarding to TcDataQueryService. The three query endpoints return a map from a string
 * key to lists of EngineParamDetailPojo, and only the version query validates its body, failing on
 * the first field error. The export endpoints have the service write into the HttpServletResponse.
 * syncA and syncB also catch any exception and return an error Response carrying its message
 * instead of rethrowing.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.request.AnalysisRequest;
import com.alleria.self_development.controller.request.AnalysisVerRequest;
import com.alleria.self_development.controller.request.ModelComparisonExportRequest;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.TcDataQueryService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/custom/tcDataQuery")
public class TcDataQueryController {

    @Resource
    private TcDataQueryService tcDataQueryService;

    /**
     * TC版本号数据查询
     *
     * @param analysisRequest 版本号
     * @return Response
     */
    @PostMapping("/tcDataSelectByVersion")
    public Response tcDataSelectByVersion(@Valid @RequestBody AnalysisVerRequest analysisRequest, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> { throw new CommonException(error.getDefaultMessage()); });
        }
        Map<String, List<EngineParamDetailPojo>> result = tcDataQueryService.tcDataSelectByVersion(analysisRequest);
        return Response.ok().data(result);
    }

    /**
     * TC部件名称数据查询
     *
     * @param analysisRequest 部件名称
     * @return Response
     */
    @PostMapping("/tcDataSelectByPartsNames")
    public Response tcDataSelectByPartsNames(@RequestBody AnalysisRequest analysisRequest) {
        // The body has no @Valid, so it reaches the service without bean validation.
        Map<String, List<EngineParamDetailPojo>> result = tcDataQueryService.tcDataSelectAllByPartsName(analysisRequest);
        return Response.ok().data(result);
    }

    /**
     * TC部件名称数据查询BackUp
     *
     * @param analysisRequest 部件名称
     * @return Response
     */
    @PostMapping("/tcDataSelectAllByPartsNameBack")
    public Response tcDataSelectAllByPartsNameBack(@RequestBody AnalysisRequest analysisRequest) {
        // Uses the same request and result shape as tcDataSelectByPartsNames but calls the
        // service's separate back-up query method.
        Map<String, List<EngineParamDetailPojo>> result = tcDataQueryService.tcDataSelectAllByPartsNameBack(analysisRequest);
        return Response.ok().data(result);
    }

    /**
     * 模板对比结果导出
     *
     * @param request 对比结果
     * @param response HttpServletResponse
     */
    @PostMapping("/modelComparisonExport")
    public Response modelComparisonExport(@RequestBody ModelComparisonExportRequest request, HttpServletResponse response) {
        // The service writes the comparison export into the servlet response, and the returned
        // Response only carries a fixed 导出成功 string.
        tcDataQueryService.modelComparisonExport(request, response);
        return Response.ok().data("导出成功");
    }


    /**
     * excelA数据导出
     *
     * @return Response
     */
    @PostMapping("/syncA")
    public Response excelExportA(HttpServletResponse response) {
        // Failures are caught here and returned as Response.error with 导出失败 followed by the
        // exception message, rather than propagating as CommonException; syncB below does the
        // same.
        try {
            tcDataQueryService.excelExportA(response);
        }catch (Exception e){
            return Response.error("导出失败"+e.getMessage());
        }
        return Response.ok().data("导出成功");
    }

    /**
     * excelB数据导出
     *
     * @return Response
     */
    @PostMapping("/syncB")
    public Response excelExportB(HttpServletResponse response) {
        try {
            tcDataQueryService.excelExportB(response);
        }catch (Exception e){
            return Response.error("导出失败"+e.getMessage());
        }
        return Response.ok().data("导出成功");
    }
}
