/*
 * Exposes parameter maintenance under /custom/parameter: a paged parameter query and an update
 * that returns template information. Both handlers validate their form, raise the first field
 * error as CommonException, and only then delegate to ParameterService.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.common.MyPageResult;
import com.alleria.self_development.controller.form.ParameterPageForm;
import com.alleria.self_development.controller.form.UpdateParameterForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.view.TemplateInfoView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ParameterService;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模板参数维护
 *
 */
@RestController
@RequestMapping(value = "/custom/parameter")
public class ParameterController {

    @Resource
    private ParameterService parameterService;

    /***********************************简单查询**********************************/
    /**
     * 1.1.2.4参数分页查询
     */
    @GetMapping("/getParameterByCondition")
    public Response getParameterByCondition(@Valid ParameterPageForm form, BindingResult bindingResult) {
        // With no @RequestBody on this GET, the form is filled from query parameters; the
        // BindingResult placed right after it is what lets validation errors reach this check.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The service's MyPageResult is sent back unchanged as the data payload.
        MyPageResult<ParameterPojo> list = parameterService.getParameterByCondition(form);
        return Response.ok().data(list);
    }

    /**
     * 1.1.2.5 维护参数
     */
    @PostMapping("/maintenanceParameters")
    public Response maintenanceParameters(@Valid @RequestBody UpdateParameterForm form, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The service returns a TemplateInfoView, which goes back as data alongside the success
        // message.
        TemplateInfoView templateInfo = parameterService.maintenanceParameters(form);
        return Response.ok().setMessage("维护成功").data(templateInfo);
    }
}
