/*
 * Declares engine model management: listing all models, paged search and version search, creating,
 * looking up and deleting by model id, Excel import and export, and parameter synchronisation.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.DataEntryEngineModelPageRequest;
import com.alleria.self_development.domain.dto.DataEntryEngineModelDto;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface DataEntryEngineModelService {
    List<DataEntryEngineModelPojo> selectAll();

    PageResultDTO<DataEntryEngineModelDto> selectByConditionPage(DataEntryEngineModelPageRequest dataEntryEngineModelPageRequest);

    /**
     * The import needs the uploaded file, the importing user and the ycOrOth argument.
     */
    void excelImport(MultipartFile file, String userId, String ycOrOth);

    int insert(DataEntryEngineModelPageRequest dataEntryEngineModelPageRequest,String userId);

    /**
     * The export writes to the HTTP response instead of returning data.
     */
    void excelExport(HttpServletResponse response);

    DataEntryEngineModelPojo selectBymodelId(String modelId);

    PageResultDTO<DataEntryEngineModelDto> selectVersionByConditionPage(String userId);

    void delete(String modelId);

    Integer synchronizeParams(String modelId, String userId);
}
