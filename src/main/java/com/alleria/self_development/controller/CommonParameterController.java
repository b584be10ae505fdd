/*
 * Exposes REST endpoints under /custom/common for reading and saving per-user common parameters of
 * three kinds (model, analysis and chart), plus a combined model-and-parameter listing. Every
 * handler delegates to the injected CommonParameterService and wraps its result or a success
 * message in Response. Read endpoints take a userId query parameter and return the service's list
 * as data. Insert and update endpoints take a validated JSON body and check the binding result
 * before calling the service, so the service is reached only with forms that passed bean
 * validation.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.form.AnalysisCommonParameterInsertForm;
import com.alleria.self_development.controller.form.AnalysisCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ChartCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ChartCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ModelCommon;
import com.alleria.self_development.controller.form.ModelCommonItem;
import com.alleria.self_development.controller.form.ModelCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ModelCommonParameterUpdateForm;
import com.alleria.self_development.domain.dto.ChartCommonParameterDTO;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.CommonParameterService;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用参数维护控制器
 *
 */
@RestController
@RequestMapping(value = "/custom/common")
public class CommonParameterController {

    /**
     * The one service bean used by every handler; the controller keeps no state of its own between
     * calls.
     */
    @Resource
    private CommonParameterService commonParameterService;

    /***********************************简单查询**********************************/

    /**
     * 1.1.1获取（机型、参数）通用参数
     */
    @GetMapping("/getSystemAndPara")
    public Response getSystemAndPara() {
        // Unlike the per-kind reads below, no userId is passed here, so the result does not depend
        // on any request parameter.
        List<ModelCommonItem> list = commonParameterService.getSystemAndPara();
        return Response.ok().data(list);
    }

    /**
     * 1.1.1.1获取机型通用参数
     */
    @GetMapping("/getModelCommon")
    public Response getModelCommonParameter(@NotBlank @RequestParam String userId) {
        // The service's list goes out unchanged as the data payload; an empty list still yields an
        // ok response, with empty data rather than an error.
        List<ModelCommon> list = commonParameterService.getModelCommonParameter(userId);
        return Response.ok().data(list);
    }

    /**
     * 1.1.1.2新增机型通用参数
     */
    @PostMapping("/insertModelCommon")
    public Response insertModelCommonParameter(@Valid @RequestBody ModelCommonParameterInsertForm form, BindingResult bindingResult) {
        // BindingResult must directly follow the @Valid parameter; that placement makes Spring
        // hand validation errors to this check instead of rejecting the request before the method
        // runs.
        if (bindingResult.hasErrors()) {
            // Throwing inside forEach ends the loop at the first field error, so a form with two
            // invalid fields reports only the message of whichever error Spring listed first.
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Reached only when validation passed; any value the service returns is not used, and the
        // reply carries only the success message.
        commonParameterService.insertModelCommonParameter(form);
        return Response.ok().setMessage("新增成功");
    }

    /**
     * Update counterpart of insertModelCommonParameter, with the same first-error rule but bound
     * to the update form type.
     */
    @PostMapping("/updateModelCommon")
    public Response updateModelCommonParameter(@Valid @RequestBody ModelCommonParameterUpdateForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        commonParameterService.updateModelCommonParameter(form);
        return Response.ok().setMessage("修改成功");
    }
    /**
     * 1.1.1.3获取参数通用参数
     */
    @GetMapping("/getAnalysisCommonParameter")
    public Response getAnalysisCommonParameter(@NotBlank @RequestParam String userId) {
        // The elements are the insert form type, so clients read analysis settings in the same
        // shape they send to insertAnalysisCommon.
        List<AnalysisCommonParameterInsertForm> list = commonParameterService.getAnalysisCommonParameter(userId);
        return Response.ok().data(list);
    }
    /**
     * 1.1.1.4新增参数通用参数
     */
    @PostMapping("/insertAnalysisCommon")
    public Response insertAnalysisCommonParameter(@Valid @RequestBody AnalysisCommonParameterInsertForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        commonParameterService.insertAnalysisCommonParameter(form);
        return Response.ok().setMessage("新增成功");
    }

    @PostMapping("/updateAnalysisCommon")
    public Response updateAnalysisCommonParameter(@Valid @RequestBody AnalysisCommonParameterUpdateForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        commonParameterService.updateAnalysisCommonParameter(form);
        return Response.ok().setMessage("修改成功");
    }

    /**
     * 1.1.1.5获取图表通用参数
     */
    @GetMapping("/getChartCommonParameter")
    public Response getChartCommonParameter(@NotBlank @RequestParam String userId) {
        // Chart settings come back as DTOs, unlike the analysis read above, which returns form
        // objects.
        List<ChartCommonParameterDTO> list = commonParameterService.getChartCommonParameter(userId);
        return Response.ok().data(list);
    }
    /**
     * 1.1.1.6新增图表通用参数
     */
    @PostMapping("/insertChartCommon")
    public Response insertChartCommonParameter(@Valid @RequestBody ChartCommonParameterInsertForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // Same validate-then-delegate order as the other inserts; the service is not called when
        // any field error exists.
        commonParameterService.insertChartCommonParameter(form);
        return Response.ok().setMessage("新增成功");
    }

    @PostMapping("/updateChartCommon")
    public Response updateChartCommonParameter(@Valid @RequestBody ChartCommonParameterUpdateForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        commonParameterService.updateChartCommonParameter(form);
        return Response.ok().setMessage("修改成功");
    }
}
