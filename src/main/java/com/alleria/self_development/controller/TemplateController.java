/*
 * Exposes HTTP endpoints under /custom/template for managing templates: deleting, paged and single
 * lookup, version listing, insert, update, file import and export. Each handler hands its input to
 * the injected template service, which does the real work. Results are wrapped in the platform
 * Response type, except for exports, which write straight to the servlet response. Handlers bound
 * to a validated form share one pattern: if validation failed, the first field error's message is
 * thrown as a CommonException before the service is called.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.ExportTemplateForm;
import com.alleria.self_development.controller.form.InsertTemplateForm;
import com.alleria.self_development.controller.form.TemplatePageForm;
import com.alleria.self_development.controller.form.TemplateRowIdForm;
import com.alleria.self_development.controller.form.UpdateTemplateForm;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.TemplateService;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Classname TemplateController
 * @Description 模板管理 控制层
 */
@RestController
@RequestMapping("/custom/template")
@Slf4j
public class TemplateController {
    /**
     * Every endpoint delegates to this service, which the container injects; the controller keeps
     * no state of its own.
     */
    @Resource
    private TemplateService templateService;

    /**
     * Deletion is a GET with the id in the query string. The success message is returned only if
     * the service call returns without throwing.
     */
    @GetMapping("/deleteTemplate")
    public Response deleteTemplate(@NotBlank @RequestParam String templateId){
        templateService.deleteTemplate(templateId);
        return Response.ok().setMessage("删除成功");
    }

    @GetMapping("/getTemplateByCondition")
    public Response getTemplateByCondition(@Valid TemplatePageForm form, BindingResult bindingResult){
        if(bindingResult.hasErrors()){
            // Throwing inside forEach ends the loop at once. With two invalid fields, only the
            // first one's default message reaches the client, and the service is not called.
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        // The form carries both the filter values and the paging values.
        PageQueryResult<TemplatePojo> page = templateService.getTemplateByCondition(form);
        return Response.ok().data(page);
    }

    @GetMapping("/getTemplateById")
    public Response getTemplateById(@NotBlank String templateId){
        TemplatePojo template = templateService.getTemplateById(templateId);
        return Response.ok().data(template);
    }

    @GetMapping("getTemplateVersion")
    public Response getTemplateVersion(@Valid TemplateRowIdForm form, BindingResult bindingResult){
        if(bindingResult.hasErrors()){
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        List<TemplatePojo> list = templateService.getTemplateVersion(form);
        return Response.ok().data(list);
    }

    @PostMapping("/insertTemplate")
    public Response insertTemplate(@Valid @RequestBody InsertTemplateForm form , BindingResult bindingResult){
        if(bindingResult.hasErrors()){
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        templateService.insertTemplate(form);
        return Response.ok().setMessage("添加成功");
    }

    /**
     * A multipart upload in which the file, the user id and an optional template row id arrive as
     * separate parts. If templateRowId is absent, null is passed to the service.
     */
    @PostMapping("/import")
    public Response importTemplate(@RequestPart("file")MultipartFile file,
                                        @RequestPart(value = "templateRowId", required = false) String templateRowId,
                                        @RequestPart("userId") String userId) {
        MyResponse problems = templateService.importTemplate(file, templateRowId, userId);
        // The service reports problems in its return value rather than by throwing. A non-empty
        // error list turns the reply into an error that still carries the full problem report as
        // data.
        if (!problems.getErrors().isEmpty()) {
            return Response.error("导入异常").data(problems);
        }
        return Response.ok().setMessage("导入成功");
    }

    @PostMapping("/updateTemplate")
    public Response updateTemplate(@Valid @RequestBody UpdateTemplateForm form, BindingResult bindingResult){
        if(bindingResult.hasErrors()){
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        templateService.updateTemplate(form);
        return Response.ok().setMessage("修改成功");
    }

    /**
     * Returns void because the service writes the exported content directly into the servlet
     * response. A validation failure throws before anything is written.
     */
    @GetMapping("/export")
    public void exportTemplate(@Valid ExportTemplateForm form, BindingResult bindingResult, HttpServletResponse response){
        if(bindingResult.hasErrors()){
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }
        templateService.exportTemplate(form, response);
    }

    @GetMapping("/exportMultiple")
    public void exportMultipleTemplates(HttpServletResponse response){
        // Takes no filter, so what gets exported is decided entirely by the service.
        templateService.exportMultipleTemplates(response);
    }
}
