/*
 * Manages data-entry engine model records under /custom/dataEntryEngineModel: create, delete,
 * paged and version listings, parameter synchronisation, and Excel import and export. Each handler
 * forwards to DataEntryEngineModelService and turns its result into a Response. Import checks the
 * upload before the service sees it. Like export, it converts any exception from the service into
 * an error response carrying the exception message, so callers get a Response body instead of a
 * server error.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.controller.request.DataEntryEngineModelPageRequest;
import com.alleria.self_development.domain.dto.DataEntryEngineModelDto;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.service.DataEntryEngineModelService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 录入机型定义表 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/custom/dataEntryEngineModel")
public class DataEntryEngineModelController{

    @Resource
    private DataEntryEngineModelService entryEngineModelService;

    /**
     * 新增机型时 同步更新对应机型的参数表
     *
     * @param modelId modelId
     * @param userId userId
     * @return Response
     */
    @GetMapping("/synchronizeParams")
    public Response synchronizeParams(@NotBlank(message = "机型不能为空") String modelId, @NotBlank(message = "用户不能为空") String userId) {
        // The service returns a version number, which is sent back as data beside the success
        // message.
        Integer version = entryEngineModelService.synchronizeParams(modelId, userId);
        return Response.ok().setMessage("同步成功").data(version);
    }


    /**
     * excel导入
     */
    @PostMapping("/excelImport")
    public Response excelImport(@RequestParam("file") MultipartFile file, String userId, String ycOrOt) {
        // A missing file part or a zero-byte upload is rejected before the file name is examined.
        if (file == null || file.isEmpty()) {
            return Response.error("请选择要导入的文件");
        }

        // 检查文件格式
        String filename = file.getOriginalFilename();
        // The suffix test is case-sensitive: 'models.xlsx' passes, while 'models.XLSX' and
        // 'models.csv' are rejected; a null original name is rejected too.
        if (filename == null || (!filename.endsWith(".xlsx") && !filename.endsWith(".xls"))) {
            return Response.error("只支持.xlsx或.xls格式的Excel文件");
        }

            try {
                // userId and ycOrOt have no @RequestParam, so Spring binds them by name as
                // optional values, and either may arrive here as null.
                entryEngineModelService.excelImport(file, userId,ycOrOt);
            } catch (Exception e) {
                // Any exception, checked or unchecked, is caught, and its message is appended
                // directly after the failure text with no separator.
                return Response.error("导入失败" + e.getMessage());
            }

        return Response.ok().data("导入成功");
    }


    /**
     * excel导出
     */
    @GetMapping("/excelExport")
    public Response excelExport(HttpServletResponse response) {
        try {
            // The service receives the raw servlet response; a thrown exception becomes an error
            // Response carrying its message.
            entryEngineModelService.excelExport(response);
        } catch (Exception e) {
            return Response.error("导出失败" + e.getMessage());
        }
        return Response.ok().data("导出成功");
    }

    /**
     * 新增机型
     *
     * @param pageRequest pageRequest
     * @return Response
     */
    @PostMapping("/insert")
    public Response insert(@RequestBody DataEntryEngineModelPageRequest pageRequest) {
        // The acting user id is read from the same request body, not from a separate parameter or
        // the runtime context.
        entryEngineModelService.insert(pageRequest,pageRequest.getLoginUserId());
        return Response.ok();
    }

    /**
     * 删除机型
     *
     * @param modelId modelId
     * @return Response
     */
    @GetMapping("/delete")
    public Response delete(@RequestParam String modelId) {
        entryEngineModelService.delete(modelId);
        return Response.ok().setMessage("删除成功");
    }

    /**
     * 机型分页查询
     *
     * @param pageRequest pageRequest
     * @return Response
     */
    @PostMapping("/selectByPage")
    public Response selectByConditionPage(@RequestBody DataEntryEngineModelPageRequest pageRequest) {
        PageResultDTO<DataEntryEngineModelDto> pageResultDTO = entryEngineModelService.selectByConditionPage(pageRequest);
        return Response.ok().data(pageResultDTO);
    }

    /**
     * 查询机型的所有版本
     * @param userId userId
     * @return Response
     */
    @GetMapping("/selectVersionByPage")
    public Response selectVersionByConditionPage(@NotBlank(message = "用户不能为空") @RequestParam String userId) {
      // Although the result is a page type, only userId is passed, so no page number or size is
      // taken from the request.
      PageResultDTO<DataEntryEngineModelDto> pageResultDTO = entryEngineModelService.selectVersionByConditionPage(userId);
        return Response.ok().data(pageResultDTO);
    }

}
