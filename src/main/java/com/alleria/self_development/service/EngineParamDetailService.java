/*
 * Declares the service contract for engine parameter detail records: looking up parameter names
 * with their value sets, importing and exporting them through a multipart upload and a servlet
 * response, reading values for one or several versions, updating values on behalf of a user, and
 * narrowing lists by user. Most queries are scoped by a part id, and some also by a version or
 * model. The by-user methods take a list that is already loaded plus a user id and return a list
 * of the same element type, so callers load first and pass the result in.
 */
package com.alleria.self_development.service;

import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.controller.request.EngineParamDetailRequest;
import com.alleria.self_development.domain.dto.EngineDeptUpdateDTO;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.web.multipart.MultipartFile;

public interface EngineParamDetailService {

    /**
     * 批量查询param_name和所有的param_value价格
     * @param modelID
     * @param tcData
     * @param userId
     * @return
     */
    Map<String,Set<String>> selectParamList(String modelID, String tcData, String userId);

    /**
     * 导入批量参数信息
     * @param file
     */
    void excelImport(MultipartFile file, String modelId, String userId);

    /**
     * 导出
     * @param response
     */
    void excelExport(HttpServletResponse response, String modelId, String userId);

    /**
     * 根据参数名称查询版本参数
     * @param engineParamDetailRequest
     * @return
     */
    List<EngineParamDetailDTO> selectValueByParam(EngineParamDetailRequest engineParamDetailRequest);

    /**
     * 根据参数名查询本版本以及其他版本的参数值
     * @param engineParamDetailRequest
     * @return
     */
    Map<String, List<EngineParamDetailDTO>> selectValueByMoreParam(EngineParamDetailRequest engineParamDetailRequest);

    /**
     * 通过参数名称修改该参数的所有 参数值
     * @param engineParamDetailPojos
     */
    public void updateParamValue(List<EngineParamDetailPojo> engineParamDetailPojos,String userId);

    /**
     * Takes the same list-and-user-id pair as updateParamValue and returns nothing, so any failure
     * can only surface as an exception.
     */
    void updateToInsertFiledBy(List<EngineParamDetailPojo> engineParamDetailPojos,String userId);


    List<ParameterPojo> selectAllByNewVersion();


    List<ParameterPojo> selectAllAndTcByNewVersion();


    List<EngineParamDetailPojo> selectByModelNewVersion(String modelId);

    List<EngineParamDetailPojo> selectByResId(String resId);

    EngineParamDetailPojo selectById(String id);

    /**
     * Version numbers come back as Integer values for a single model id.
     */
    List<Integer> selectVersionList(String modelId);

    List<XdapUsers> selectPersonoByType(String subSystem, String dept, Integer type);

    /**
     * The result nests two string-keyed maps and ends in a set of strings, one level deeper than
     * the map from selectParamList. The parameterVersion argument is a boxed Integer, so null can be
     * passed, and how null is handled is up to the implementation.
     */
    Map<String, Map<String, Set<String>>> selectParamListAndModel(String modelID, Integer parameterVersion, String userId);

    /**
     * Takes the same arguments and returns the same shape as selectParamListAndModel.
     */
    Map<String, Map<String, Set<String>>> selectParamListAndModelForFilledBy(String modelID, Integer parameterVersion, String userId);

    /**
     * Receives an already loaded parameter list and a user id, and returns a list of the same
     * type.
     */
    List<ParameterPojo> selectParamByUserPermission(List<ParameterPojo> list, String userId);



    /**
     * Same list-in, list-out contract as selectParamByUserPermission, but for detail records
     * instead of parameter definitions.
     */
    List<EngineParamDetailPojo> selectModelParamByUserPermission(List<EngineParamDetailPojo> list, String userId);


    void updateDept(@Valid EngineDeptUpdateDTO engineDeptUpdateDto);

}
