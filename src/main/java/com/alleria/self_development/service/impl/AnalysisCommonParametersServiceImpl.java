/*
 * Builds engine-model comparison reports and answers model and parameter lookups against the
 * business database. buildReport is the main path: it loads the chosen models, fetches their
 * parameter details and their TC data in batch, and groups both by model. It then merges each
 * model's two lists and keeps only entries whose value passes isNumber, which uses the shared
 * ALL_NUMBER_PATTERN. selectModelByLike and getAvailableParameters are independent lookups that
 * share only the injected database handle.
 */
package com.alleria.self_development.service.impl;

import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.ReportRequest;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.view.AnalysisModelParamterView;
import com.alleria.self_development.domain.view.AnalysisModelParamterViewAndParam;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.AnalysisCommonParametersService;
import com.alleria.self_development.service.EngineParamDetailService;
import com.alleria.self_development.service.TcDataQueryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AnalysisCommonParametersServiceImpl implements AnalysisCommonParametersService {

    @Resource
    BusinessDatabase businessDatabase;

    @Resource
    TcDataQueryService tcDataQueryService;


    @Resource
    private EngineParamDetailService engineParamDetailService;

    /**
     * Accepts an optional sign, one or more digits, an optional fraction and an optional exponent,
     * so "-1.5e3" matches while ".5", "1." and "1,000" do not.
     */
    private static final Pattern ALL_NUMBER_PATTERN =
            Pattern.compile("^[-+]?\\d+(\\.\\d+)?([Ee][-+]?\\d+)?$");


    @Override
    public AnalysisModelParamterViewAndParam showReport(List<String> models) {
        return buildReport(models);
    }


    @Override
    public List<DataEntryEngineModelPojo> selectModelByLike(ReportRequest request) {

        // Rejects an inverted capacity range only when both bounds are present; with either bound
        // null the request goes straight to the query.
        if (request.getEngineCapacityMax() != null && request.getEngineCapacityMin() != null) {
            if (request.getEngineCapacityMax() < request.getEngineCapacityMin()) {
                throw new CommonException("排量范围设置错误");
            }
        }

        // The eight text fields are applied as like filters, then conjuctionOr is called before
        // the capacity bounds and the is_delete = 0 condition are added.
        return businessDatabase.getBusinessDatabase().like("model_name", request.getModelName())
                .like("plate", request.getPlate())
                .like("platform", request.getPlatform())
                .like("series", request.getSeries())
                .like("project_name", request.getProjectName())
                .like("product_number", request.getProductNumber())
                .like("emission", request.getEmission())
                .like("burn_type", request.getBurnType())
                .conjuctionOr()
                .lteq("engine_capacity", request.getEngineCapacityMax())
                .gteq("engine_capacity", request.getEngineCapacityMin())
                .eq("is_delete",0)
                .doQuery(DataEntryEngineModelPojo.class);
    }

    @Override
    public List<String> getAvailableParameters(String userId) {
        // Loads every parameter through the named view, then narrows the list to those the user
        // may see before any numeric filtering.
        List<ParameterPojo> modelParams = businessDatabase.getBusinessDatabase().viewQueryMode(true).view("selectAllParameters").doQuery(ParameterPojo.class);
        List<ParameterPojo> parameters = engineParamDetailService.selectParamByUserPermission(modelParams, userId);
        // Keeps only parameters flagged "数值", and distinct() collapses names that occur under
        // several models into one entry.
        return parameters.stream().filter(x -> Objects.equals(x.getIsNumber(), "数值")).map(ParameterPojo::getParameterName).distinct().collect(Collectors.toList());
    }


    public AnalysisModelParamterViewAndParam buildReport(List<String> models) {

        // models holds model ids; an id with no matching row simply yields no view, and only an
        // empty result overall raises the exception.
        List<DataEntryEngineModelPojo> engineModelPojos = businessDatabase.getBusinessDatabase().in("id", models).doQuery(DataEntryEngineModelPojo.class);

        if (engineModelPojos.isEmpty()) {
            throw new CommonException("没有找到符合条件的机型");
        }

        Set<String> modelIds = engineModelPojos.stream()
                .map(DataEntryEngineModelPojo::getId)
                .collect(Collectors.toSet());

        List<EngineParamDetailPojo> allEngineParamDetails = businessDatabase.getBusinessDatabase()
                .in("engine_model_id", modelIds).doQuery(EngineParamDetailPojo.class);

        // Details are keyed by engine model id plus major version, so only one version's
        // parameters are later picked for each model.
        Map<String, List<EngineParamDetailPojo>> engineParamDetailMap = allEngineParamDetails.stream()
                .collect(Collectors.groupingBy(pojo -> pojo.getEngineModelId() + "_" + pojo.getMajorVersion()));

        // TC data comes from one batch call for all models and is grouped by model id alone, with
        // no version in the key.
        List<EngineParamDetailPojo> allTcData = tcDataQueryService.tcDataSelectAllByproductNumberBatch(engineModelPojos);

        Map<String, List<EngineParamDetailPojo>> tcDataMap = allTcData.stream()
                .collect(Collectors.groupingBy(EngineParamDetailPojo::getEngineModelId));

        AnalysisModelParamterViewAndParam report = new AnalysisModelParamterViewAndParam();
        List<AnalysisModelParamterView> analysisModelParamterViews = new ArrayList<>();


        for (DataEntryEngineModelPojo engineModelPojo : engineModelPojos) {
            AnalysisModelParamterView analysisModelParamterView = new AnalysisModelParamterView();
            analysisModelParamterView.setModelID(engineModelPojo.getId());
            analysisModelParamterView.setModelName(engineModelPojo.getModelName());
            // Same-named properties are copied after the two explicit setters, so matching model
            // properties land on the view as well.
            BeanUtils.copyProperties(engineModelPojo, analysisModelParamterView);

            // Must be built the same way as the map key above: model "m1" with versionNumber "2"
            // picks up details whose engineModelId is "m1" and majorVersion is "2"; any other
            // version yields an empty list.
            String groupKey = engineModelPojo.getId() + "_" + engineModelPojo.getVersionNumber();
            List<EngineParamDetailPojo> pojoList = engineParamDetailMap.getOrDefault(groupKey, Collections.emptyList());
            List<EngineParamDetailPojo> tcData = tcDataMap.getOrDefault(engineModelPojo.getId(), Collections.emptyList());

            // Detail rows come first and TC rows after them; empty values and values such as "N/A"
            // are dropped, so a model may end with an empty list.
            pojoList = Stream.concat(pojoList.stream(), tcData.stream()).filter(x -> ObjectUtils.isNotEmpty(x.getParameterValue())&& isNumber(x.getParameterValue())).collect(Collectors.toList());
            analysisModelParamterView.setPojos(pojoList);
            analysisModelParamterViews.add(analysisModelParamterView);

        }
        // The parameter list is always returned empty; only the per-model views are filled.
        report.setParamList(new ArrayList<>());
        report.setPojos(analysisModelParamterViews);
        return report;
    }

    /**
     * 如果字符串是数字，返回true，否则 false
     *
     * @param str 待检查的字符串
     * @return 是数字返回 true，否则 false
     */
    public static boolean isNumber(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        // Surrounding whitespace is ignored, so " 42 " counts as a number; null and blank input
        // returned false just above.
        return ALL_NUMBER_PATTERN.matcher(str.trim()).matches();
    }


}
