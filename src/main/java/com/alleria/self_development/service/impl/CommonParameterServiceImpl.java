/*
 * Manages a user's saved "commons": named presets of three kinds, told apart by common_type 1
 * (model parameter selections), 2 (analysis filters) and 3 (chart layouts). Each kind has one
 * header row in CommonParameterPojo plus child rows keyed by common_id: link rows to parameters,
 * one analysis row whose list fields are JSON strings, or chart rows with a JSON y-axis list.
 * Inserts check the name, write the header, then write the children using the header's id. Updates
 * confirm the header exists, then replace or rewrite the children. Reads rebuild nested views
 * through the converter helpers at the bottom.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.form.AnalysisCommonParameterInsertForm;
import com.alleria.self_development.controller.form.AnalysisCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ChartCommonItem;
import com.alleria.self_development.controller.form.ChartCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ChartCommonParameterUpdateForm;
import com.alleria.self_development.controller.form.ModelCommon;
import com.alleria.self_development.controller.form.ModelCommonItem;
import com.alleria.self_development.controller.form.ModelCommonParameterInsertForm;
import com.alleria.self_development.controller.form.ModelCommonParameterUpdateForm;
import com.alleria.self_development.domain.dto.ChartCommonParameterDTO;
import com.alleria.self_development.domain.pojo.AnalysisCommonParametersPojo;
import com.alleria.self_development.domain.pojo.ChartCommonParameterPojo;
import com.alleria.self_development.domain.pojo.CommonParameterPojo;
import com.alleria.self_development.domain.pojo.GlobalParameterPojo;
import com.alleria.self_development.domain.pojo.ModelCommonParametersPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.view.ParameterItem;
import com.alleria.self_development.domain.view.ParametersView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.CommonParameterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommonParameterServiceImpl implements CommonParameterService {

    /**
     * Every query in this class starts a new chain from getBusinessDatabase(); conditions are
     * never attached to a stored builder.
     */
    @Resource
    private BusinessDatabase bd;


    //获取系统和参数
    @Override
    public List<ModelCommonItem> getSystemAndPara(){

        // The view gives subsystem-bound parameters, and global parameters are read by the next
        // query and appended to the same list, so both kinds go through one grouping step.
        List<ParameterPojo> parameters = bd.getBusinessDatabase().viewQueryMode(true)
                .view("getAllSubsystemAndPara")
                .doQuery(ParameterPojo.class);
        List<GlobalParameterPojo> globalParameters = bd.getBusinessDatabase().doQuery(GlobalParameterPojo.class);
        globalParameters.forEach(globalParameter -> {
            ParameterPojo parameter = new ParameterPojo();
            // Spring's copyProperties copies properties with matching names and compatible types.
            // Any ParameterPojo field with no match in GlobalParameterPojo keeps its default, and
            // a null subsystem name makes the converter drop that parameter.
            BeanUtils.copyProperties(globalParameter,parameter);
            parameters.add(parameter);
        });

        // The output order follows orderNum, not the order the two queries returned rows in; see
        // convertToModelCommonItemList.
        return convertToModelCommonItemList(parameters);
    }


    //获取模型常用参数
    @Override
    public List<ModelCommon> getModelCommonParameter(String userId){

        // Only type-1 (model) commons created by this user are read; their ids drive both view
        // queries below.
        List<CommonParameterPojo> commonParameters = bd.getBusinessDatabase()
                .eq("create_by", userId)
                .eq("common_type",1)
                .doQuery(CommonParameterPojo.class);
        List<String> ids = commonParameters.stream().map(CommonParameterPojo::getId).collect(Collectors.toList());
        // The early return skips both view queries when the user has no model commons, so they
        // never run with an empty id list.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<ModelCommonParametersPojo> modelCommonParameters = bd.getBusinessDatabase().viewQueryMode(true)
                .view("getCommonAndParameters")
                .setVar("ids", ids)
                .doQuery(ModelCommonParametersPojo.class);
        // Rows from the second view are appended to the first. One common's rows from both views
        // therefore land in one list and are grouped together by common id in the converter.
        modelCommonParameters.addAll(bd.getBusinessDatabase().viewQueryMode(true)
                .view("getCommonAndGlobalParameters")
                .setVar("ids", ids)
                .doQuery(ModelCommonParametersPojo.class));

        // The header list is passed along so that commons with no parameter rows still appear,
        // with an empty subsystem list.
        return convertToModelCommonList(modelCommonParameters,commonParameters);
    }


    //插入模型常用参数
    @Override
    @Transactional
    public void insertModelCommonParameter(ModelCommonParameterInsertForm form){

        // The duplicate check matches on name and creator only, not on common_type. A model common
        // therefore cannot share a name with an analysis or chart common of the same user.
        List<CommonParameterPojo> sameNameCommons = bd.getBusinessDatabase()
                .eq("common_name", form.getCommonName())
                .eq("create_by", form.getUserId())
                .doQuery(CommonParameterPojo.class);

        if (!sameNameCommons.isEmpty()) {
            throw new CommonException("常用名重复，请重新命名");
        }

        CommonParameterPojo commonParameter = new CommonParameterPojo();
        commonParameter.setCommonName(form.getCommonName());
        // Type 1 marks a model common; getModelCommonParameter reads back only this type.
        commonParameter.setCommonType(1);
        commonParameter.setCreateBy(form.getUserId());

        bd.getBusinessDatabase().doInsert(commonParameter);

        // This must come after doInsert, because the link rows take their common id from
        // commonParameter.getId(), which is read after the insert.
        List<ModelCommonParametersPojo> modelCommonParameters = convertToModelCommonParameters(form.getParameters(), commonParameter.getId());

        // The header insert and this batch insert run in one @Transactional method. Under Spring's
        // default rollback rules, a runtime exception here also undoes the header insert.
        bd.getBusinessDatabase().doBatchInsert(modelCommonParameters);
    }

    //更新模型常用参数
    @Override
    @Transactional
    public void updateModelCommonParameter(ModelCommonParameterUpdateForm form){

        // Only existence is checked; the common's name and type are left as they are.
        CommonParameterPojo commonParameter = bd.getBusinessDatabase()
                .eq("id", form.getCommonId())
                .doQueryFirst(CommonParameterPojo.class);

        if (commonParameter==null){
            throw new CommonException("无该常用");
        }

        // This is a replace-all step: every existing link row for this common is deleted, then the
        // form's list is written fresh. Parameters left out of the form are removed, and kept ones
        // are not duplicated.
        bd.getBusinessDatabase().eq("common_id", form.getCommonId()).doDelete(ModelCommonParametersPojo.class);

        List<ModelCommonParametersPojo> modelCommonParameters = convertToModelCommonParameters(form.getParameters(), form.getCommonId());

        bd.getBusinessDatabase().doBatchInsert(modelCommonParameters);

    }




    //获取分析常用参数

    @Override
    public List<AnalysisCommonParameterInsertForm> getAnalysisCommonParameter(String userId) {
        // Each returned row carries commonName and commonId alongside the stored filter fields for
        // one analysis common of this user.
        List<AnalysisCommonParametersPojo> list = bd
                .getBusinessDatabase()
                .viewQueryMode(true)
                .view("queryCommon")
                .setVar("userId",userId)
                .doQuery(AnalysisCommonParametersPojo.class);

        List<AnalysisCommonParameterInsertForm> result = new ArrayList<>();

        for (AnalysisCommonParametersPojo commonParameter : list) {
            AnalysisCommonParameterInsertForm analysisCommonParameter = new AnalysisCommonParameterInsertForm();
            // Insert and update store each list field as a JSON array string, such as ["A","B"],
            // and it is parsed back to a List<String> here. The two displacement bounds are not
            // lists and are copied directly.
            analysisCommonParameter.setModelName(JSON.parseArray(commonParameter.getModelName(), String.class));
            analysisCommonParameter.setPlate(JSON.parseArray(commonParameter.getPlate(), String.class));
            analysisCommonParameter.setPlatform(JSON.parseArray(commonParameter.getPlatform(), String.class));
            analysisCommonParameter.setSeries(JSON.parseArray(commonParameter.getSeries(), String.class));
            analysisCommonParameter.setProjectName(JSON.parseArray(commonParameter.getProjectName(), String.class));
            analysisCommonParameter.setProjectNumber(JSON.parseArray(commonParameter.getProjectNumber(), String.class));
            analysisCommonParameter.setEmission(JSON.parseArray(commonParameter.getEmission(), String.class));
            analysisCommonParameter.setDisplacementMax(commonParameter.getDisplacementMax());
            analysisCommonParameter.setDisplacementMin(commonParameter.getDisplacementMin());
            analysisCommonParameter.setCombustionType(JSON.parseArray(commonParameter.getCombustionType(), String.class));
            analysisCommonParameter.setCommonName(commonParameter.getCommonName());
            analysisCommonParameter.setCommonId(commonParameter.getCommonId());

            result.add(analysisCommonParameter);
        }

        return result;
    }


    //插入分析常用参数
    @Override
    @Transactional
    public void insertAnalysisCommonParameter(AnalysisCommonParameterInsertForm form) {

        // This is the same per-user name check as the model insert, matching across all common
        // types.
        List<CommonParameterPojo> sameNameCommons = bd.getBusinessDatabase()
                .eq("common_name", form.getCommonName())
                .eq("create_by", form.getUserId())
                .doQuery(CommonParameterPojo.class);

        if (!sameNameCommons.isEmpty()) {
            throw new CommonException("常用名重复，请重新命名");
        }

        CommonParameterPojo commonParameter = new CommonParameterPojo();
        commonParameter.setCommonName(form.getCommonName());
        // Type 2 marks an analysis common; this insert writes one AnalysisCommonParametersPojo row
        // for it below.
        commonParameter.setCommonType(2);
        commonParameter.setCreateBy(form.getUserId());

        bd.getBusinessDatabase().doInsert(commonParameter);

        AnalysisCommonParametersPojo analysisCommonParameter = new AnalysisCommonParametersPojo();

        // The lists are serialized with fastjson2 into JSON strings because the row's fields are
        // strings; getAnalysisCommonParameter parses them back.
        analysisCommonParameter.setModelName(JSON.toJSONString(form.getModelName()));
        analysisCommonParameter.setPlate(JSON.toJSONString(form.getPlate()));
        analysisCommonParameter.setPlatform(JSON.toJSONString(form.getPlatform()));
        analysisCommonParameter.setSeries(JSON.toJSONString(form.getSeries()));
        analysisCommonParameter.setProjectName(JSON.toJSONString(form.getProjectName()));
        analysisCommonParameter.setProjectNumber(JSON.toJSONString(form.getProjectNumber()));
        analysisCommonParameter.setEmission(JSON.toJSONString(form.getEmission()));
        analysisCommonParameter.setDisplacementMax(form.getDisplacementMax());
        analysisCommonParameter.setDisplacementMin(form.getDisplacementMin());
        analysisCommonParameter.setCombustionType(JSON.toJSONString(form.getCombustionType()));
        // This links the child row to the header inserted above, so the header insert must come
        // first for its id to be available.
        analysisCommonParameter.setCommonId(commonParameter.getId());

        bd.getBusinessDatabase().doInsert(analysisCommonParameter);
    }

    //更新分析常用参数

    @Override
    @Transactional
    public void updateAnalysisCommonParameter(AnalysisCommonParameterUpdateForm form) {
        // Both the header and its analysis row must exist, and either one missing raises the same
        // CommonException.
        CommonParameterPojo commonParameter = bd.getBusinessDatabase()
                .eq("id", form.getCommonId())
                .doQueryFirst(CommonParameterPojo.class);

        if (commonParameter==null){
            throw new CommonException("无该常用");
        }

        AnalysisCommonParametersPojo analysisCommonParameter = bd.getBusinessDatabase()
                .eq("common_id", form.getCommonId())
                .doQueryFirst(AnalysisCommonParametersPojo.class);
        if (analysisCommonParameter == null) {
            throw new CommonException("无该常用");
        }

        // Unlike the model and chart updates, the existing analysis row is rewritten field by
        // field rather than deleted and reinserted. It keeps its id and common_id, and the
        // common's name is not changed.
        analysisCommonParameter.setModelName(JSON.toJSONString(form.getModelName()));
        analysisCommonParameter.setPlate(JSON.toJSONString(form.getPlate()));
        analysisCommonParameter.setPlatform(JSON.toJSONString(form.getPlatform()));
        analysisCommonParameter.setSeries(JSON.toJSONString(form.getSeries()));
        analysisCommonParameter.setProjectName(JSON.toJSONString(form.getProjectName()));
        analysisCommonParameter.setProjectNumber(JSON.toJSONString(form.getProjectNumber()));
        analysisCommonParameter.setEmission(JSON.toJSONString(form.getEmission()));
        analysisCommonParameter.setDisplacementMax(form.getDisplacementMax());
        analysisCommonParameter.setDisplacementMin(form.getDisplacementMin());
        analysisCommonParameter.setCombustionType(JSON.toJSONString(form.getCombustionType()));

        // The update targets the row by the row id the fetched object carries, matched against the
        // id column.
        bd.getBusinessDatabase().rowid("id",analysisCommonParameter.getRowId()).doUpdate(analysisCommonParameter);

    }



    //获取图表/仪表盘常用参数
    @Override
    public List<ChartCommonParameterDTO> getChartCommonParameter(String userId) {

        List<ChartCommonParameterDTO> list = new ArrayList<>();


        // Type-3 commons of this user are read here. The loop below runs one extra chart query per
        // common, so n commons cost n + 1 queries.
        List<CommonParameterPojo> commonParameterPojos = bd
                .getBusinessDatabase()
                .eq("create_by",userId)
                .eq("common_type",3)
                .doQuery(CommonParameterPojo.class);


        for (CommonParameterPojo commonParameterPojo : commonParameterPojos) {
            ChartCommonParameterDTO chartCommonParameterDTO = new ChartCommonParameterDTO();
            List<ChartCommonParameterPojo> chartCommonParameterPojos = bd.getBusinessDatabase()
                    .eq("common_id", commonParameterPojo.getId())
                    .doQuery(ChartCommonParameterPojo.class);

            for (ChartCommonParameterPojo chartCommonParameterPojo : chartCommonParameterPojos) {
                // yAxis is stored as a JSON array string and parsed into yAxisParameters so
                // callers get a list; the raw string stays on the object as well.
                chartCommonParameterPojo.setYAxisParameters(JSON.parseArray(chartCommonParameterPojo.getYAxis(),String.class));
            }

            // Each header yields one DTO, whatever the number of chart rows found for it.
            chartCommonParameterDTO.setCommonId(commonParameterPojo.getId());
            chartCommonParameterDTO.setCommonName(commonParameterPojo.getCommonName());
            chartCommonParameterDTO.setCharts(chartCommonParameterPojos);

            list.add(chartCommonParameterDTO);
        }

        return list;

    }


    //插入图表/仪表盘常用参数
    @Override
    @Transactional
    public void insertChartCommonParameter(ChartCommonParameterInsertForm form) {

        // This is the same per-user name check across all common types as the other inserts.
        List<CommonParameterPojo> sameNameCommons = bd.getBusinessDatabase()
                .eq("common_name", form.getCommonName())
                .eq("create_by", form.getUserId())
                .doQuery(CommonParameterPojo.class);

        if (!sameNameCommons.isEmpty()) {
            throw new CommonException("常用名重复，请重新命名");
        }

        CommonParameterPojo commonParameter = new CommonParameterPojo();
        commonParameter.setCommonName(form.getCommonName());
        // Type 3 marks a chart/dashboard common; getChartCommonParameter reads back only this
        // type.
        commonParameter.setCommonType(3);
        commonParameter.setCreateBy(form.getUserId());

        bd.getBusinessDatabase().doInsert(commonParameter);


        List<ChartCommonParameterPojo> chartCommonParameters = new ArrayList<>();

        // Each form chart becomes one row, in form order. The y-axis list is stored as its JSON
        // string, while title, chart type and x-axis are copied as they are.
        for (ChartCommonItem chart : form.getCharts()) {
            ChartCommonParameterPojo chartCommonParameter = new ChartCommonParameterPojo();
            chartCommonParameter.setTitle(chart.getTitle());
            chartCommonParameter.setChartType(chart.getChartType());
            chartCommonParameter.setXAxis(chart.getXAxis());
            chartCommonParameter.setYAxis(JSON.toJSONString(chart.getYAxis()));
            chartCommonParameter.setCommonId(commonParameter.getId());

            chartCommonParameters.add(chartCommonParameter);
        }

        bd.getBusinessDatabase().doBatchInsert(chartCommonParameters);

    }


    //更新图表/仪表盘常用参数
    @Override
    @Transactional
    public void updateChartCommonParameter(ChartCommonParameterUpdateForm form) {

        CommonParameterPojo commonParameter = bd.getBusinessDatabase()
                .eq("id", form.getCommonId())
                .doQueryFirst(CommonParameterPojo.class);

        if (commonParameter==null){
            throw new CommonException("无该常用");
        }

        // Unlike the model update, the chart update also renames the common; no duplicate-name
        // query runs on this path.
        bd.getBusinessDatabase().eq("id",commonParameter.getId())
                .update("common_name",form.getCommonName())
                .doUpdate(CommonParameterPojo.class);

        // This is a replace-all step, as in the model update: all chart rows of this common are
        // deleted, then the form's charts are inserted as new rows.
        bd.getBusinessDatabase().eq("common_id",form.getCommonId()).doDelete(ChartCommonParameterPojo.class);

        List<ChartCommonParameterPojo> chartCommonParameters = new ArrayList<>();

        for (ChartCommonItem chart : form.getCharts()) {
            ChartCommonParameterPojo chartCommonParameter = new ChartCommonParameterPojo();
            chartCommonParameter.setTitle(chart.getTitle());
            chartCommonParameter.setChartType(chart.getChartType());
            chartCommonParameter.setXAxis(chart.getXAxis());
            chartCommonParameter.setYAxis(JSON.toJSONString(chart.getYAxis()));
            // This uses the fetched header's id, which equals form.getCommonId() because the
            // header was looked up by it.
            chartCommonParameter.setCommonId(commonParameter.getId());

            chartCommonParameters.add(chartCommonParameter);
        }

        bd.getBusinessDatabase().doBatchInsert(chartCommonParameters);

    }




    //convert




    public static List<ModelCommonItem> convertToModelCommonItemList(List<ParameterPojo> parameterList) {
        // Null or empty input returns a new empty list.
        if(parameterList == null || parameterList.isEmpty()) {
            return new ArrayList<>();
        }

        // Parameters without a subsystem name are dropped. A null orderNum sorts last as
        // Integer.MAX_VALUE, and sorting before grouping into a LinkedHashMap orders subsystems by
        // their smallest orderNum and parameters by orderNum within each. For example, A(X,5),
        // B(Y,2), C(X,1) sorts to C, B, A and groups to X:[C, A] then Y:[B]. The sort is stable,
        // so equal orderNum values keep input order.
        LinkedHashMap<String, List<ParameterPojo>> groupedBySubsystem = parameterList.stream()
                .filter(param -> param.getSubsystemName() != null)
                .sorted(Comparator.comparingInt(param -> {
                    Integer orderNum = param.getOrderNum();
                    return orderNum != null ? orderNum : Integer.MAX_VALUE;
                }))
                .collect(Collectors.groupingBy(
                        ParameterPojo::getSubsystemName,
                        LinkedHashMap::new,
                        Collectors.toList()
                ));

        return groupedBySubsystem.entrySet().stream()
                .map(entry -> {
                    ModelCommonItem item = new ModelCommonItem();
                    item.setSubsystem(entry.getKey());
                    List<ParametersView> parameters = entry.getValue().stream()
                            .filter(Objects::nonNull)
                            .map(param -> {
                                // Null fields become empty strings, so every ParametersView built
                                // here holds non-null values.
                                String paramId = param.getId() != null ? param.getId() : "";
                                String paramName = param.getParameterName() != null ? param.getParameterName() : "";
                                String paramType = param.getParameterType() != null ? param.getParameterType() : "";
                                String subsystem = param.getSubsystemName() != null ? param.getSubsystemName() : "";
                                String partsName = param.getPartsName() != null ? param.getPartsName() : "";
                                return new ParametersView(paramId, paramName, paramType, subsystem, partsName);
                            })
                            .collect(Collectors.toList());

                    item.setParameters(parameters);
                    return item;
                })
                .collect(Collectors.toList());
    }


    //将数据库查询的模型参数视图 按照常用id进行分组 然后 按照子系统名进行分组
    private List<ModelCommon> convertToModelCommonList(List<ModelCommonParametersPojo> paramsList,List<CommonParameterPojo> commonParameters) {
        // The map starts empty so that the lookup below still works when no parameter rows were
        // found.
        Map<String, List<ModelCommonParametersPojo>> groupedByCommonId = new HashMap<>();
        if(paramsList !=null && !paramsList.isEmpty()){
            // Rows with a null common id are left out of every group.
            groupedByCommonId = paramsList.stream()
                    .filter(param -> param.getCommonId() != null)
                    .collect(Collectors.groupingBy(ModelCommonParametersPojo::getCommonId));
        }

        List<ModelCommon> result = new ArrayList<>();
        // Iterating the headers rather than the groups makes the output follow the header query's
        // order and include commons that have no rows.
        for(CommonParameterPojo commonParameter : commonParameters) {
            String commonId = commonParameter.getId();
            if (commonId == null) continue;

            List<ModelCommonParametersPojo> commonParams = groupedByCommonId.get(commonId);

            ModelCommon modelCommon = new ModelCommon();
            modelCommon.setCommonName(commonParameter.getCommonName());
            modelCommon.setCommonId(commonId);

            if (commonParams == null || commonParams.isEmpty()) {
                modelCommon.setSubsystems(new ArrayList<>());
            } else {

                // groupingBy here collects into a plain HashMap, so subsystem order within a
                // common is not defined, unlike convertToModelCommonItemList. Rows without a
                // subsystem name are dropped.
                Map<String, List<ModelCommonParametersPojo>> groupedBySubsystem = commonParams.stream()
                        .filter(param -> param.getSubsystemName() != null)
                        .collect(Collectors.groupingBy(ModelCommonParametersPojo::getSubsystemName));

                List<ModelCommonItem> items = new ArrayList<>();
                for (Map.Entry<String, List<ModelCommonParametersPojo>> subsystemEntry : groupedBySubsystem.entrySet()) {
                    ModelCommonItem item = new ModelCommonItem();
                    item.setSubsystem(subsystemEntry.getKey());

                    // Unlike the other converter, values pass through unchanged, nulls included,
                    // and the parameter id comes from getParameterId rather than getId.
                    List<ParametersView> parameters = subsystemEntry.getValue().stream()
                            .map(param -> new ParametersView(
                                    param.getParameterId(),
                                    param.getParameterName(),
                                    param.getParameterType(),
                                    param.getSubsystemName(),
                                    param.getPartsName()
                            ))
                            .collect(Collectors.toList());

                    item.setParameters(parameters);
                    items.add(item);
                }
                modelCommon.setSubsystems(items);
            }
            result.add(modelCommon);
        }
        return result;

    }


    //将前端的参数列表转换为 参数id和常用id的
    private List<ModelCommonParametersPojo> convertToModelCommonParameters(List<ParameterItem> parameters, String commonId) {
        // A null parameter list yields an empty result.
        List<ModelCommonParametersPojo> result = new ArrayList<>();

        if (parameters != null) {
            //将公共参数和自定义参数呢分开处理
            List<String> globalParameters = parameters.stream()
                    .filter(item -> item.getIsGlobal() == 1)
                    .map(ParameterItem::getParameterId)
                    .collect(Collectors.toList());

            List<String> localParameters = parameters.stream()
                    .filter(item -> item.getIsGlobal() != 1)
                    .map(ParameterItem::getParameterId)
                    .collect(Collectors.toList());

            //公参
            for (String parameterId : globalParameters) {
                // Global rows are added before local ones, so the result is ordered by kind, then
                // by form order; for example, [L1, G1, L2] becomes [G1, L1, L2].
                ModelCommonParametersPojo param = new ModelCommonParametersPojo();
                param.setParameterId(parameterId);
                param.setCommonId(commonId);
                param.setIsGlobal(1);
                result.add(param);
            }

            //自定义参数
            for (String parameterId : localParameters) {
                ModelCommonParametersPojo param = new ModelCommonParametersPojo();
                param.setParameterId(parameterId);
                param.setCommonId(commonId);
                param.setIsGlobal(0);
                result.add(param);
            }
        }

        return result;
    }

}
