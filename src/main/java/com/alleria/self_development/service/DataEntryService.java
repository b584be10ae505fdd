/*
 * Declares two data-entry lookups: parameters matching an option form, and templates found by
 * template name.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.form.OptionForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;

import java.util.List;

public interface DataEntryService {

    List<ParameterPojo> getParameterByCondition(OptionForm optionForm);

    List<TemplatePojo> getTemplateByCondition(String templateName);
}
