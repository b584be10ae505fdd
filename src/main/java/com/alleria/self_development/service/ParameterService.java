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

     ParameterServiceImpl.TemplateBenchmark getTemplateBenchmark(String templateId);


     void validateTemplateStatus(ParameterServiceImpl.TemplateBenchmark benchmark);

     TemplatePojo createOrReuseNewTemplate(ParameterServiceImpl.TemplateBenchmark benchmark, String loginCode);

     /**
      * needNewVersion is a primitive boolean, so callers must always state whether a new version
      * is involved.
      */
     ParameterServiceImpl.ParameterProcessingResult processParameters(List<ParameterForm> parameters,
                                                 List<ParameterPojo> oldParamList, TemplatePojo benchmark,
                                                 TemplatePojo newVersion, String empId, boolean needNewVersion);

     void saveAllData(TemplatePojo benchmark, TemplatePojo newVersion, ParameterServiceImpl.ParameterProcessingResult result);
}
