/*
 * Declares reading, inserting and updating of a user's common parameters in three separate groups:
 * models, analysis and charts. Each group has a per-user read, an insert and an update, each using
 * its own form type. getSystemAndPara takes no argument and returns model common items.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.form.AnalysisCommonParameterInsertForm;
import com.alleria.self_development.controller.form.AnalysisCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ChartCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ChartCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ModelCommon;
import com.alleria.self_development.controller.form.ModelCommonItem;
import com.alleria.self_development.controller.form.ModelCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ModelCommonParameterUpdateForm;
import com.alleria.self_development.domain.dto.ChartCommonParameterDTO;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

public interface CommonParameterService {
    List<ModelCommonItem> getSystemAndPara();


    List<ModelCommon> getModelCommonParameter(String userId);

    void insertModelCommonParameter(@Valid ModelCommonParameterInsertForm modelCommonInsertForm);

    void updateModelCommonParameter(@Valid ModelCommonParameterUpdateForm modelCommonParameterUpdateForm);

    /**
     * The analysis read returns insert-form objects rather than a separate view or DTO type.
     */
    List<AnalysisCommonParameterInsertForm> getAnalysisCommonParameter(@NotBlank String userId);

    void insertAnalysisCommonParameter(@Valid AnalysisCommonParameterInsertForm analysisCommonInsertForm);

    void updateAnalysisCommonParameter(AnalysisCommonParameterUpdateForm analysisCommonParameterUpdateForm);

    /**
     * The chart read returns DTOs, while the model read returns ModelCommon objects.
     */
    List<ChartCommonParameterDTO> getChartCommonParameter(@NotBlank String userId);

    void insertChartCommonParameter(@Valid ChartCommonParameterInsertForm chartCommonInsertForm);

    void updateChartCommonParameter(@Valid ChartCommonParameterUpdateForm chartCommonParameterUpdateForm);
}
