/*
 * Declares parameter paging and template parameter maintenance, with maintenance split into steps
 * whose types are nested in ParameterServiceImpl. The signatures chain together:
 * getTemplateBenchmark yields a TemplateBenchmark, which validateTemplateStatus checks and
 * createOrReuseNewTemplate turns into a TemplatePojo. processParameters takes the new forms, the
 * old parameter list and both templates and yields a ParameterProcessingResult, which saveAllData
 * receives together with both templates.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.common.MyPageResult;
import com.alleria.self_development.controller.form.ParameterForm;
import com.alleria.self_development.controller.form.ParameterPageForm;
import com.alleria.self_development.controller.form.UpdateParameterForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.domain.view.TemplateInfoView;
import com.alleria.self_development.service.impl.ParameterServiceImpl;

import java.util.List;

public interface ParameterService {

    MyPageResult<ParameterPojo> getParameterByCondition(ParameterPageForm parameterPageForm);

    TemplateInfoView maintenanceParameters(UpdateParameterForm updateParameterForm);

     ParameterServiceImpl.TemplateBenchmark getTemplateBenchmark(String templateRowId);


     void validateTemplateStatus(ParameterServiceImpl.TemplateBenchmark benchmark);

     TemplatePojo createOrReuseNewTemplate(ParameterServiceImpl.TemplateBenchmark benchmark, String userId);

     /**
      * sameTemplate is a primitive boolean, so callers must always state whether the parameters
      * stay on the same template.
      */
     ParameterServiceImpl.ParameterProcessingResult processParameters(List<ParameterForm> parameterForms,
                                                 List<ParameterPojo> existingParameters, TemplatePojo originalTemplate,
                                                 TemplatePojo newTemplatePojo, String userId, boolean sameTemplate);

     void saveAllData(TemplatePojo originalTemplate, TemplatePojo newTemplatePojo, ParameterServiceImpl.ParameterProcessingResult result);
}
