/*
 * Handles engine parameter values per model under /custom/engineParamDetailPojo: department
 * updates, parameter and value lookups, Excel import and export, value edits, version lists and a
 * user lookup by type. All handlers delegate to EngineParamDetailService and wrap its result in
 * Response. Writes arrive either as a validated DTO or as a JSON list of parameter-detail records,
 * with the acting user id as a query parameter. The file endpoints catch every exception and
 * return its message as an error. Lookups differ in which parameters are required: the plain
 * parameter listing needs none, while the model listings need modelID.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.controller.request.EngineParamDetailRequest;
import com.alleria.self_development.domain.dto.EngineDeptUpdateDTO;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.EngineParamDetailService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 录入机型参数值表 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/custom/engineParamDetailPojo")
public class EngineParamDetailController {

    /**
     * The one service bean behind every endpoint here; the controller holds no per-request state.
     */
    @Resource
    private EngineParamDetailService engineParamDetailService;

    /**
     * 更新部门
     * @param engineDeptUpdateDTO engineDeptUpdateDTO
     */
    @PostMapping("/updateDept")
    public Response updateDept(@Valid @RequestBody EngineDeptUpdateDTO engineDeptUpdateDTO, BindingResult bindingResult) {
        // Only the first field error is raised as CommonException, because the throw ends the
        // forEach.
        if (bindingResult.hasErrors()) {
            bindingResult.getFieldErrors().forEach(error -> {
                throw new CommonException(error.getDefaultMessage());
            });
        }

        // The whole DTO goes to the service; the reply puts a fixed success string in data rather
        // than in the message.
        engineParamDetailService.updateDept(engineDeptUpdateDTO);
        return Response.ok().data("更新部门成功");
    }

    /**
     *
     * @param modelID modelID
     * @param tcData tcData
     * @param userId userId
     * @return Map<String, Set<String>>
     */
    @GetMapping("/selectParamList")
    public Response selectParamList(@RequestParam(value = "modelID", required = false) String modelID, @RequestParam(value = "tcData", required = false) String tcData,@RequestParam(required = false) String userId) {
        // All three filters are optional, so any of them may reach the service as null; the reply
        // maps each string key to a set of strings.
        Map<String, Set<String>> list = engineParamDetailService.selectParamList(modelID, tcData, userId);
        return Response.ok().data(list);
    }


    /**
     * @param modelID modelID:机型
     * @param parameterVersion parameterVersion
     * @return Map<String, Map<String, Set<String>>>
     */
    @GetMapping("/selectParamListAndModel")
    public Response selectParamListAndModel(@RequestParam(value = "modelID") String modelID, @RequestParam(required = false) Integer parameterVersion, @RequestParam(required = false) String userID) {
        // userID is optional here but required in the filled-by variant below; parameterVersion
        // may be null in both.
        Map<String, Map<String, Set<String>>> list = engineParamDetailService.selectParamListAndModel(modelID, parameterVersion, userID);
        return Response.ok().data(list);
    }
    /**
     * 仅供前端录入时使用
     * @param modelID modelID:机型
     * @param parameterVersion parameterVersion
     * @return Map<String, Map<String, Set<String>>>
     */
    @GetMapping("/selectParamListAndModelForFilledBy")
    public Response selectParamListAndModelForFilledBy(@RequestParam(value = "modelID") String modelID, @RequestParam(required = false) Integer parameterVersion, @RequestParam(value = "userID") String userID) {
        Map<String, Map<String, Set<String>>> list = engineParamDetailService.selectParamListAndModelForFilledBy(modelID, parameterVersion, userID);
        return Response.ok().data(list);
    }

    @PostMapping("/selectValueByParam")
    public Response selectValueByParam(@RequestBody EngineParamDetailRequest engineParamDetailRequest) {
        // The body goes through untouched; this lookup and selectValueByMoreParam share the
        // request type and differ only in what comes back: a flat list here, lists keyed by string
        // there.
        List<EngineParamDetailDTO> dtoList = engineParamDetailService.selectValueByParam(engineParamDetailRequest);
        return Response.ok().data(dtoList);
    }


    @PostMapping("/selectValueByMoreParam")
    public Response selectValueByMoreParam(@RequestBody EngineParamDetailRequest engineParamDetailRequest) {
        Map<String, List<EngineParamDetailDTO>> stringListMap = engineParamDetailService.selectValueByMoreParam(engineParamDetailRequest);
        return Response.ok().data(stringListMap);
    }

    /**
     * excel导入
     */
    @PostMapping("/excelImport")
    public Response excelImport(@RequestParam("file") MultipartFile file, @RequestParam("userId") String userId, @RequestParam("modelId") String modelId) {
        // Same upload checks as the model import: no file or an empty file is rejected first, then
        // any name not ending exactly in .xlsx or .xls.
        if (file == null || file.isEmpty()) {
            return Response.error("请选择要导入的文件");
        }

        // 检查文件格式
        String filename = file.getOriginalFilename();
        if (filename == null || (!filename.endsWith(".xlsx") && !filename.endsWith(".xls"))) {
            return Response.error("只支持.xlsx或.xls格式的Excel文件");
        }

        try {
            // The service takes modelId before userId, the reverse of the request parameter order,
            // so the arguments must not be swapped when this call is edited.
            engineParamDetailService.excelImport(file, modelId,userId);
        } catch (Exception e) {
            // Every exception becomes an error Response whose text is the failure prefix followed
            // directly by the exception message.
            return Response.error("导入失败" + e.getMessage());
        }

        return Response.ok().data("导入成功");
    }


    /**
     * excel导出
     */
    @GetMapping("/excelExport")
    public Response excelExport(HttpServletResponse response, @RequestParam String engineModelID, @RequestParam String userId) {
        try {
            // Both query parameters are required and passed along with the raw servlet response;
            // any exception becomes an error Response with its message.
            engineParamDetailService.excelExport(response, engineModelID, userId);
        } catch (Exception e) {
            return Response.error("导出失败" + e.getMessage());
        }
        return Response.ok().data("导出成功");
    }


    /**
     * 参数值被修改时调用
     * @param engineParamDetailPojos engineParamDetailPojos
     * @param currentUserId currentUserId
     * @return Response
     */
    @PostMapping("/updateParamValue")
    public Response updateParamValue(@NotEmpty(message = "参数详情列表不能为空") @RequestBody List<EngineParamDetailPojo> engineParamDetailPojos, @NotBlank(message = "用户ID不能为空") @RequestParam("userID") String currentUserId) {
        // Query parameter userID binds to currentUserId; the reply text reports a saved draft
        // awaiting approval.
        engineParamDetailService.updateParamValue(engineParamDetailPojos, currentUserId);
        return Response.ok().data("修改成功,保存草稿,准备进入审批");
    }

    /**
     * 参数值被修改时调用
     * @param engineParamDetailPojos engineParamDetailPojos
     * @param userID userID
     * @return Response
     */
    @PostMapping("/updateToInsertFiledBy")
    public Response updateToInsertFiledBy(@NotEmpty(message = "参数详情列表不能为空") @RequestBody List<EngineParamDetailPojo> engineParamDetailPojos, @NotBlank(message = "用户ID不能为空") @RequestParam("userID") String userID) {
        // Takes the same inputs as updateParamValue but calls a different service method and
        // replies with a plain success text.
        engineParamDetailService.updateToInsertFiledBy(engineParamDetailPojos, userID);
        return Response.ok().data("修改成功");
    }


    /**
     * 机型的版本集合
     * @param modelId modelId
     * @return List<Integer>
     */
    @GetMapping("/selectVersionList")
    public Response selectVersionList(@RequestParam("modelId") String modelId) {
      // The model's version numbers are returned as a list of Integer.
      List<Integer> versionNumList =  engineParamDetailService.selectVersionList(modelId);
        return Response.ok().data(versionNumList);
    }

    @GetMapping("/selectPersonoByType")
    public Response selectPersonoByType(@RequestParam("subSystem") String subSystem,@RequestParam("dept") String dept,@RequestParam("type") Integer type) {
        // type must parse as an Integer; a non-numeric value fails Spring's conversion before this
        // method runs.
        List<XdapUsers> xdapUsersPojos = engineParamDetailService.selectPersonoByType(subSystem,dept,type);
        return Response.ok().data(xdapUsersPojos);
    }

}
