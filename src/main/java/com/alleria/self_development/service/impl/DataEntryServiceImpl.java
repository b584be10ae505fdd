/*
 * Answers search requests against the parameter and template tables by adding like conditions for
 * the given fields and returning the matching rows.
 */
package com.alleria.self_development.service.impl;

import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.OptionForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.service.DataEntryService;

import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DataEntryServiceImpl implements DataEntryService {

    @Resource
    private BusinessDatabase bd;

    @Override
    public List<ParameterPojo> getParameterByCondition(OptionForm form) {
        // All three like conditions are chained on one query, so a returned row has to satisfy
        // every one of them.
        return bd.getBusinessDatabase()
                .like("parameter_type", form.getParameterType())
                .like("parts_name", form.getPartsName())
                .like("parameter_name", form.getParameterName())
                .doQuery(ParameterPojo.class);
    }

    @Override
    public List<TemplatePojo> getTemplateByCondition(String templateName) {
        // The template search filters on template_name alone.
        return bd.getBusinessDatabase()
                .like("template_name", templateName)
                .doQuery(TemplatePojo.class);
    }
}
