/*
 * Serves data-entry lookups under /custom/dataEntry: a diagnostic endpoint that echoes the current
 * runtime context, and two queries for templates and parameters that pass their filters straight
 * to DataEntryService. Context values come from RuntimeAppContextService, and the login user comes
 * from RuntimeUserService; both are resolved on each call.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.api.moudle.user.vo.LoginUserVo;
import com.alleria.runtime.service.RuntimeAppContextService;
import com.alleria.runtime.service.RuntimeUserService;
import com.alleria.self_development.controller.form.OptionForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.service.DataEntryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 录入模块Contriller
 *
 */
@RestController
@RequestMapping(value = "/custom/dataEntry")
public class DataEntryController {

    @Resource
    private DataEntryService dataEntryService;
    @Resource
    private RuntimeAppContextService runtimeAppContextService;
    @Resource
    private RuntimeUserService runtimeUserService;

    /**
     * Collects the app, tenant, token and user id of the current context and returns them, with
     * the login user's toString form, as a flat string map.
     */
    @GetMapping("/test")
    public Response getTest() {
        Map<String, String> map = new HashMap<>();
        String currentAppId = runtimeAppContextService.getCurrentAppId();
        String currentTenantId = runtimeAppContextService.getCurrentTenantId();
        String currentToken = runtimeAppContextService.getCurrentToken();
        String currentUserId = runtimeAppContextService.getCurrentUserId();
        // The lookup needs the user, tenant and app ids, so the context values are read before
        // this call.
        LoginUserVo loginUserVo = runtimeUserService.queryLoginUserVo(currentUserId, currentTenantId, currentAppId);
        map.put("currentAppId",currentAppId);
        map.put("currentTenantId",currentTenantId);
        map.put("currentToken",currentToken);
        map.put("currentUserId",currentUserId);
        map.put("loginUserVo",loginUserVo.toString());
        return Response.ok().data(map);
    }

    /***********************简单查询***********************/
    /**
     * 1.1.2.1根据条件获取模板
     */
    @GetMapping("/getTemplateByCondition")
    public Response getTemplateByCondition(@RequestParam("templateName") String templateName){
        // templateName is a required @RequestParam; a request without it is rejected by Spring
        // before the service is reached.
        List<TemplatePojo> templates = dataEntryService.getTemplateByCondition(templateName);
        return Response.ok().data(templates);
    }

    /**
     * 1.1.2.2根据条件获取参数
     */
    @GetMapping("/getParameterByCondition")
    public Response getParameterByCondition(OptionForm form){

        // OptionForm carries no annotation, so Spring fills its fields from matching query
        // parameters and leaves the absent ones unset.
        List<ParameterPojo> parameters = dataEntryService.getParameterByCondition(form);
        return Response.ok().data(parameters);
    }
}
