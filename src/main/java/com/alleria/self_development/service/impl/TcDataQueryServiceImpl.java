/*
 * Builds parameter listings for an engine model, grouped by subsystem, by merging parameter-detail
 * rows with TC-sourced values, and exports the results as Excel sheets.
 * tcDataSelectAllByPartsNameFunctionOptimized and tcDataSelectByVersion save their merged list as
 * JSON in Redis under "userID:modelId:version:ComparisonExport" for 24 hours.
 * modelComparisonExport later reads one such key per requested model, then filters and pivots the
 * values into one row per subsystem-part-parameter and one column per model. Requests name their
 * pairs as "subsystem-part" strings, and selectTCFromDB resolves such pairs against a model's
 * current version for the other methods.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alleria.motor.utils.StringUtils;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.AnalysisRequest;
import com.alleria.self_development.controller.request.AnalysisVerRequest;
import com.alleria.self_development.controller.request.ModelComparisonExportRequest;
import com.alleria.self_development.controller.request.ModelItem;
import com.alleria.self_development.domain.pojo.ClassificationAttributePojo;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.EnginePartsCollectionPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.DataEntryEngineModelService;
import com.alleria.self_development.service.EngineParamDetailService;
import com.alleria.self_development.service.TcDataQueryService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.Collator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-request fields; request data lives in method locals and in the Redis entries that
 * one request writes and a later export reads.
 */
@Service
@Slf4j
public class TcDataQueryServiceImpl implements TcDataQueryService {

    @Resource
    private BusinessDatabase bd;
    @Resource
    private EngineParamDetailService engineParamDetailService;

    @Resource
    private DataEntryEngineModelService engineModelService;

    /**
     * The Redis key format "userID:modelId:version:ComparisonExport" must stay identical in the
     * writers and in loadAndProcessRedisData, or the export finds no data.
     */
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * One ObjectMapper both writes the cached list and reads it back as a List of
     * EngineParamDetailPojo, so the pojo's JSON shape must round-trip through it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsName(AnalysisRequest analysisRequest) {
        // The public entry point uses the batched version, which also writes the Redis cache that
        // modelComparisonExport depends on.
        return tcDataSelectAllByPartsNameFunctionOptimized(analysisRequest);
    }

    @Override
    public Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsNameBack(AnalysisRequest analysisRequest) {
        // Uses the per-pair version, which caches nothing, so its results are not available to
        // modelComparisonExport.
        return tcDataSelectAllByPartsNameFunction(analysisRequest);
    }

    /**
     * Processes each requested pair in turn: it reads that pair's detail rows for the model's
     * current version, then turns each TC row for the pair into one pojo per matching catalogue
     * parameter. The merged list is grouped by subsystem name.
     */
    public Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsNameFunction(AnalysisRequest analysisRequest) {
        String engineModelID = analysisRequest.getEngineModelID();
        List<String> subsystemParts = analysisRequest.getSubsystemParts();

        // Both the model id and a non-empty pair list are required; otherwise the else branch
        // throws.
        if (!(ObjectUtils.isEmpty(engineModelID) || ObjectUtils.isEmpty(subsystemParts))) {
            List<EngineParamDetailPojo> allPojos = new ArrayList<>();
            List<ParameterPojo> parameters = engineParamDetailService.selectAllAndTcByNewVersion();
            DataEntryEngineModelPojo dataEntryEngineModelPojo = engineModelService.selectBymodelId(engineModelID);
            if (dataEntryEngineModelPojo == null) {
                throw new CommonException("查询失败：机型不存在");
            }
            for (String subsystemPart : subsystemParts) {
                // "冷却-水泵" splits into 2 parts and passes. "a-b-c" gives 3 and "a-" gives 1 (Java
                // drops the trailing empty string), so both throw; a pair with no part must
                // therefore use "/" as its part.
                if (subsystemPart.split("-").length != 2) {
                    throw new CommonException("查询条件异常,需子系统-零部件名称,若零部件为空则传入“/”");
                }
                String subsystem = subsystemPart.split("-")[0];
                String partsName = subsystemPart.split("-")[1];
                List<EngineParamDetailPojo> pojoList = bd.getBusinessDatabase().
                        eq("engine_model_id", dataEntryEngineModelPojo.getId()).
                        eq("major_version",dataEntryEngineModelPojo.getVersionNumber()).
                        eq("subsystem_name", subsystem).
                        eq("parts_name", partsName).doQuery(EngineParamDetailPojo.class);
                pojoList = pojoList.stream().filter(x -> x.getMajorVersion().equals(dataEntryEngineModelPojo.getVersionNumber())).collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(pojoList)) {
                    allPojos.addAll(pojoList);
                }
                // A one-element list keeps selectTCFromDB's pair filter to this pair's rows only.
                List<String> tcSubsystemParts = new ArrayList<>();
                tcSubsystemParts.add(subsystem + "-" + partsName);
                List<EngineParamDetailPojo> tcPojos = selectTCFromDB(engineModelID, tcSubsystemParts);
                for (EngineParamDetailPojo tcPojo : tcPojos) {
                    String paramName = tcPojo.getParameterName();
                    String paramValue = tcPojo.getParameterValue();
                    // This scans the whole catalogue for each TC row. Every catalogue parameter
                    // with the same part and parameter name produces its own pojo, carrying the
                    // catalogue's subsystem and the TC row's value.
                    List<EngineParamDetailPojo> matchedPojos = parameters.stream()
                            .filter(x -> (x.getPartsName() + "&&" + x.getParameterName()).equals(partsName + "&&" + paramName))
                            .map(x -> {
                                EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
                                engineParamDetailPojo.setEngineModelId(dataEntryEngineModelPojo.getId());
                                engineParamDetailPojo.setPartsName(x.getPartsName());
                                engineParamDetailPojo.setSubsystemName(x.getSubsystemName());
                                engineParamDetailPojo.setParameterName(x.getParameterName());
                                engineParamDetailPojo.setParameterValue(paramValue);
                                return engineParamDetailPojo;
                            })
                            .collect(Collectors.toList());

                    if (ObjectUtils.isNotEmpty(matchedPojos)) {
                        allPojos.addAll(matchedPojos);
                    }
                }
            }

            // Pairs that share a subsystem end up under one key.
            return allPojos.stream()
                    .collect(Collectors.groupingBy(EngineParamDetailPojo::getSubsystemName));
        } else {
            throw new CommonException("传入参数为空，请检查");
        }

    }
    /**
     * tcDataSelectAllByPartsNameFunction 的批量处理版本：TC数据一次查询，参数按 Map 匹配，结果同时缓存到Redis
     */
    public Map<String, List<EngineParamDetailPojo>> tcDataSelectAllByPartsNameFunctionOptimized(AnalysisRequest analysisRequest) {
        // userID is required here, unlike in the per-pair version, because it is the first segment
        // of the cache key.
        String engineModelID = analysisRequest.getEngineModelID();
        List<String> subsystemParts = analysisRequest.getSubsystemParts();
        String userID = analysisRequest.getUserID();

        // 前置校验：简化非空判断
        if (ObjectUtils.isEmpty(engineModelID) || ObjectUtils.isEmpty(subsystemParts) || ObjectUtils.isEmpty(userID)) {
            throw new CommonException("传入参数部分为空，请检查");
        }

        // 初始化变量
        List<EngineParamDetailPojo> allPojos = new ArrayList<>();
        // The catalogue is loaded once and indexed below by "partsName&&parameterName" so that
        // each TC row costs one lookup instead of a scan.
        List<ParameterPojo> parameters = engineParamDetailService.selectAllAndTcByNewVersion();
        DataEntryEngineModelPojo dataEntryEngineModelPojo = engineModelService.selectBymodelId(engineModelID);
        if (dataEntryEngineModelPojo == null) {
            throw new CommonException("查询失败：机型不存在");
        }

        // 将parameters转换为Map以提高查询效率
        Map<String, List<ParameterPojo>> parameterMap = parameters.stream()
                .collect(Collectors.groupingBy(p -> p.getPartsName() + "&&" + p.getParameterName()));

        // 解析子系统-零部件组合
        List<Map.Entry<String, String>> subsystemPartsPairs = subsystemParts.stream()
                .map(subsystemPart -> {
                    // All pairs are parsed before any query runs, so one malformed entry such as
                    // "a-b-c" rejects the whole request without touching the database.
                    if (subsystemPart.split("-").length != 2) {
                        throw new CommonException("查询条件异常,需子系统-零部件名称,若零部件为空则传入“/ ”");
                    }
                    String subsystem = subsystemPart.split("-")[0];
                    String partsName = subsystemPart.split("-")[1];
                    return new AbstractMap.SimpleEntry<>(subsystem, partsName);
                })
                .collect(Collectors.toList());

        // 按子系统-零部件查询实体
        List<EngineParamDetailPojo> systemDataList = new ArrayList<>();
        for (Map.Entry<String, String> subsystemPartsPair : subsystemPartsPairs) {
            // Runs one query per pair, filtered by the model's internal id and its current version
            // number.
            List<EngineParamDetailPojo> pojoList = bd.getBusinessDatabase()
                    .eq("engine_model_id", dataEntryEngineModelPojo.getId())
                    .eq("major_version", dataEntryEngineModelPojo.getVersionNumber())
                    .eq("subsystem_name", subsystemPartsPair.getKey())
                    .eq("parts_name", subsystemPartsPair.getValue())
                    .doQuery(EngineParamDetailPojo.class);
            if (ObjectUtils.isNotEmpty(pojoList)) {
                systemDataList.addAll(pojoList);
            }
        }

        // 过滤并收集子系统数据实体
        List<EngineParamDetailPojo> filteredSystemData = systemDataList.stream()
                .filter(x -> x.getMajorVersion().equals(dataEntryEngineModelPojo.getVersionNumber()))
                .collect(Collectors.toList());
        // Rows whose majorVersion differs from the model's current version number are dropped.
        allPojos.addAll(filteredSystemData);

        // 批量查询TC数据
        List<EngineParamDetailPojo> tcDataPojos = selectTCFromDB(engineModelID, subsystemParts);

        // 构建TC数据实体列表
        List<EngineParamDetailPojo> convertedTcPojos = tcDataPojos.stream()
                .filter(tcPojo -> parameterMap.containsKey(tcPojo.getPartsName() + "&&" + tcPojo.getParameterName()))
                .map(tcPojo -> {
                    // When several catalogue entries share a part and parameter name, only the
                    // first supplies the subsystem and names. The per-pair version instead emits
                    // one pojo for each of them.
                    ParameterPojo param = parameterMap.get(tcPojo.getPartsName() + "&&" + tcPojo.getParameterName()).get(0);
                    EngineParamDetailPojo pojo = new EngineParamDetailPojo();
                    pojo.setEngineModelId(dataEntryEngineModelPojo.getId());
                    pojo.setPartsName(param.getPartsName());
                    pojo.setSubsystemName(param.getSubsystemName());
                    pojo.setParameterName(param.getParameterName());
                    pojo.setParameterValue(tcPojo.getParameterValue());
                    return pojo;
                })
                .collect(Collectors.toList());

        // 合并所有数据
        allPojos.addAll(convertedTcPojos);

        // 统一处理Redis缓存
        try {
            // The key uses the model's current version number, so an export must request that same
            // version to find this entry.
            String redisKey = userID + ":" + engineModelID + ":" + dataEntryEngineModelPojo.getVersionNumber() + ":ComparisonExport";
            String jsonValue = objectMapper.writeValueAsString(allPojos);
            redisTemplate.opsForValue().set(redisKey, jsonValue, 24, TimeUnit.HOURS);
            log.info("成功将数据存储到Redis，KEY: {}", redisKey);
        } catch (Exception e) {
            log.error("存储数据到Redis失败: {}", e.getMessage());
            // A serialization or Redis failure fails the whole query here, whereas
            // tcDataSelectByVersion only logs it.
            throw new CommonException("存储数据到Redis失败：" + e.getMessage());
        }

        // 按子系统分组返回结果
        return allPojos.stream()
                .collect(Collectors.groupingBy(EngineParamDetailPojo::getSubsystemName));
    }

    @Override
    public void excelExportA(HttpServletResponse response) {
        // The writer is bound to the response stream and closed by try-with-resources, which
        // flushes the workbook.
        try (ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream())
                .build()) {

            // Headers are set before the sheet is written, while the response can still accept
            // them. The file name is the template name plus Date.toString(), and setupResponse
            // appends ".xlsx".
            setupResponse(response, "参数值导入模板" + new Date());

            ArrayList<EnginePartsCollectionPojo> enginePartsCollections = new ArrayList<>();
            // Only three fields are copied from each row into fresh objects, so other fields of
            // the row are not exported.
            List<EnginePartsCollectionPojo> rows = bd.getTCDatabase().doQuery(EnginePartsCollectionPojo.class);

            for (EnginePartsCollectionPojo row : rows) {
                EnginePartsCollectionPojo enginePartsCollection = new EnginePartsCollectionPojo();
                enginePartsCollection.setZtj(row.getZtj());
                enginePartsCollection.setLbjth(row.getLbjth());
                enginePartsCollection.setLbjmc(row.getLbjmc());
                enginePartsCollections.add(enginePartsCollection);
            }

            WriteSheet sheet = EasyExcel.writerSheet()
                    .head(EnginePartsCollectionPojo.class)
                    .build();
            excelWriter.write(enginePartsCollections, sheet);

        } catch (Exception e) {
            // Every failure, including I/O and query errors, surfaces as this single message.
            throw new CommonException("导出Excel文件异常");
        }
    }

    @Override
    public void excelExportB(HttpServletResponse response) {
        // Same pattern as excelExportA, over ClassificationAttributePojo rows, copying fieldvalue,
        // idattrtbutehame and pitemId.
        try (ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream())
                .build()) {

            ArrayList<ClassificationAttributePojo> classificationAttributes = new ArrayList<>();
            List<ClassificationAttributePojo> rows = bd.getTCDatabase().doQuery(ClassificationAttributePojo.class);

            for (ClassificationAttributePojo row : rows) {
                ClassificationAttributePojo classificationAttribute = new ClassificationAttributePojo();
                classificationAttribute.setFieldvalue(row.getFieldvalue());
                classificationAttribute.setIdattrtbutehame(row.getIdattrtbutehame());
                classificationAttribute.setPitemId(row.getPitemId());
                classificationAttributes.add(classificationAttribute);
            }

            WriteSheet sheet = EasyExcel.writerSheet()
                    .head(ClassificationAttributePojo.class)
                    .build();
            excelWriter.write(classificationAttributes, sheet);

        } catch (Exception e) {
            throw new CommonException("导出Excel文件异常");
        }
    }

    /**
     * Builds a pivot sheet from data cached earlier by the selection methods. Each model's cached
     * list is filtered to the requested pairs or parameter ids. Values are merged per
     * subsystem-part-parameter key, and one column is written per requested model in request
     * order.
     */
    @Override
    public void modelComparisonExport(ModelComparisonExportRequest request, HttpServletResponse response) {
        // 1. 参数校验
        List<ModelItem> models = request.getModelIds();
        String userID = request.getUserID();
        List<String> subsystemParts = request.getSubsystemParts();

        // This local formatter shadows the field and yields a compact digit-only timestamp for the
        // file name.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

        // Validation runs before any header is set, so a rejected request leaves the response
        // untouched.
        if (models == null || models.isEmpty()) {
            log.error("导出失败：机型列表为null或空");
            throw new CommonException("导出失败：机型列表不能为空");
        }
        if (StringUtils.isEmpty(userID)) {
            log.error("导出失败：用户ID为空");
            throw new CommonException("导出失败：用户ID不能为空");
        }
        if (subsystemParts == null || subsystemParts.isEmpty()) {
            log.error("导出失败：子系统部件列表为null或空");
            throw new CommonException("导出失败：子系统部件列表不能为空");
        }

        // 2. 检查响应对象
        if (response == null) {
            // Checked before setupExcelResponse, which would otherwise fail on the first header
            // call.
            log.error("导出失败：响应对象为null");
            throw new CommonException("导出失败：响应对象异常");
        }

        // Any failure inside is wrapped into one CommonException whose message includes the cause
        // text.
        try {
            // 3. 设置导出响应头
            setupExcelResponse(response, "机型参数对比表" + formatter.format(LocalDateTime.now()) + ".xlsx");

            // 4. 获取机型名称映射
            Map<String, String> modelNames = getModelNameMapping(models);

            // 保存所有参数值，按中文排序规则排序的 TreeMap
            Map<String, Map<String, String>> parameterValues = new TreeMap<>(Collator.getInstance(Locale.CHINA));
            // 4.1. 加载并处理Redis中的机型数据
            loadAndProcessRedisData(request, models, userID, subsystemParts, parameterValues);

            // 5. 构建Excel数据
            List<List<String>> excelData = buildExcelData(models, parameterValues);

            // 6. 写入Excel文件
            try (OutputStream outputStream = response.getOutputStream()) {
                // The header list and every data row hold 3 + models.size() cells in the same
                // model order, so each value lines up with its model column.
                EasyExcel.write(outputStream)
                        .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                        .sheet("机型参数对比")
                        .head(getCustomHeader(models, modelNames))
                        .doWrite(excelData);
            }
            log.info("机型参数对比表导出成功，共导出{}行数据（含表头）", excelData.size());
        } catch (Exception e) {
            String errorMsg = "导出失败: " + e.getMessage();
            log.error(errorMsg, e);
            // The original exception is kept as the cause.
            throw new CommonException(errorMsg, e);
        }
    }

    /**
     * Reads the requested parameterVersion instead of the model's current version. TC-sourced rows
     * already stored for that version get their values refreshed from selectTCFromDB, then the
     * list is filtered by user permission and cached.
     */
    @Override
    public Map<String, List<EngineParamDetailPojo>> tcDataSelectByVersion(AnalysisVerRequest analysisRequest) {
        DataEntryEngineModelPojo dataEntryEngineModelPojo = engineModelService.selectBymodelId(analysisRequest.getEngineModelID());

        if (dataEntryEngineModelPojo == null) {
            throw new CommonException("查询失败：机型不存在");
        }

        // Subsystems and parts go into separate sets for the IN conditions, so every combination
        // of a requested subsystem with a requested part is matched.
        Set<String> subsystemSet = new HashSet<>();
        Set<String> partsNameSet = new HashSet<>();

        analysisRequest.getSubsystemParts().forEach(subsystemPart -> {
            if (subsystemPart.split("-").length != 2) {
                throw new CommonException("查询条件异常,需子系统-零部件名称,若零部件为空则传入“/”");
            }
            String subsystem = subsystemPart.split("-")[0];
            String partsName = subsystemPart.split("-")[1];

            subsystemSet.add(subsystem);
            partsNameSet.add(partsName);
        });

        // These are the rows whose parameter_source is anything other than "TC分类表"; they are
        // returned as stored.
        List<EngineParamDetailPojo> systemDataList = new ArrayList<>(bd.getBusinessDatabase().
                eq("engine_model_id", analysisRequest.getEngineModelID()).
                eq("major_version", analysisRequest.getParameterVersion()).
                in("subsystem_name", subsystemSet).
                in("parts_name", partsNameSet).
                ne("parameter_source", "TC分类表").
                doQuery(EngineParamDetailPojo.class));

        // These "TC分类表" rows act as templates: they supply ids and metadata, and their values are
        // overwritten below.
        List<EngineParamDetailPojo> tcPojos = new ArrayList<>(bd.getBusinessDatabase().
                eq("engine_model_id", analysisRequest.getEngineModelID()).
                eq("major_version", analysisRequest.getParameterVersion()).
                in("subsystem_name", subsystemSet).
                in("parts_name", partsNameSet).
                eq("parameter_source", "TC分类表").
                doQuery(EngineParamDetailPojo.class));


        // Keyed as "partsName&&parameterName", the same form used by the catalogue map in the
        // batched method.
        Map<String, List<EngineParamDetailPojo>> parameterMapTc = tcPojos.stream().collect(Collectors.groupingBy(p -> p.getPartsName() + "&&" + p.getParameterName()));

        // selectTCFromDB reads the model's current version, which may differ from the requested
        // parameterVersion.
        List<EngineParamDetailPojo> tcDataResults = selectTCFromDB(analysisRequest.getEngineModelID(), analysisRequest.getSubsystemParts());

        List<EngineParamDetailPojo> convertedTcPojos = tcDataResults.stream()
                .filter(tcPojo -> parameterMapTc.containsKey(tcPojo.getPartsName() + "&&" + tcPojo.getParameterName()))
                .map(tcPojo -> {
                    // The first template row for the key is modified in place and reused, so it
                    // keeps its own id and version and only the value changes.
                    EngineParamDetailPojo param = parameterMapTc.get(tcPojo.getPartsName() + "&&" + tcPojo.getParameterName()).get(0);
                    param.setParameterValue(tcPojo.getParameterValue());
                    return param;
                })
                .collect(Collectors.toList());

        systemDataList.addAll(convertedTcPojos);

        // Only the permission-filtered list is cached and returned.
        List<EngineParamDetailPojo> filteredData = engineParamDetailService.selectModelParamByUserPermission(systemDataList, analysisRequest.getUserID());

        try {

            // The key segment is the requested parameterVersion, so modelComparisonExport must ask
            // for the same version.
            String redisKey = analysisRequest.getUserID() + ":" + analysisRequest.getEngineModelID() + ":" + analysisRequest.getParameterVersion() + ":ComparisonExport";
            String jsonValue = objectMapper.writeValueAsString(filteredData);

            redisTemplate.opsForValue().set(redisKey, jsonValue, 24, TimeUnit.HOURS);
            log.info("成功将数据存储到Redis，KEY: {}", redisKey);
        } catch (Exception e) {
            // Caching failure is only logged, and the query result is still returned.
            log.error("存储数据到Redis失败: {}", e.getMessage());
        }

        return filteredData.stream()
                .collect(Collectors.groupingBy(EngineParamDetailPojo::getSubsystemName));
    }

    /**
     * For each model with an id, collects TC values whose part and parameter name appear in the
     * catalogue's "TC分类表" entries. Each hit becomes a pojo with model id, part, parameter name and
     * value, but no subsystem.
     */
    @Override
    public List<EngineParamDetailPojo> tcDataSelectAllByproductNumberBatch(List<DataEntryEngineModelPojo> engineModelPojos) {
        // 1. 一次性查询所有参数数据
        List<ParameterPojo> parameters = engineParamDetailService.selectAllAndTcByNewVersion();

        // 2. 构建零部件与参数名称的映射，用于快速过滤
        List<ParameterPojo> tcParameters = parameters.stream().filter(x -> "TC分类表".equals(x.getParameterSource())).collect(Collectors.toList());

        // Groups the TC catalogue by part name, giving each part the parameter names it may carry.
        Map<String, List<ParameterPojo>> parametersByPartsName = tcParameters.stream().collect(Collectors.groupingBy(ParameterPojo::getPartsName));

        Set<String> partsNames = parametersByPartsName.keySet();

       // With no TC catalogue entries there are no part names to query, so the method returns an
       // empty immutable list and makes no database call.
       if(tcParameters.isEmpty()){
           return Collections.emptyList();
       }

        // 创建零部件-参数名称映射表
        Map<String, Set<String>> partsParamNameMap = new HashMap<>(partsNames.size());
        for (String partsName : partsNames) {
            List<ParameterPojo> parameterList = parametersByPartsName.get(partsName);
            if (parameterList != null) {
                Set<String> paramNameSet = parameterList.stream()
                        .map(ParameterPojo::getParameterName)
                        .collect(Collectors.toSet());
                partsParamNameMap.put(partsName, paramNameSet);
            }
        }

        // 3. 构建所有子系统-零部件组合
        List<EngineParamDetailPojo> result = new ArrayList<>();
        // Models are handled in input order and their results appended to one flat list.
        for (DataEntryEngineModelPojo engineModelPojo : engineModelPojos) {
            // Models without an id are skipped.
            if (ObjectUtils.isEmpty(engineModelPojo.getId())) {
                continue;
            }
            // 4. 一次性查询该机型下所有需要的子系统-零部件组合
            List<String> subsystemPartsList = new ArrayList<>();
            for (String partsName : partsNames) {
                // Builds one "*-part" entry per TC part name. Each contains exactly one hyphen, so
                // it passes selectTCFromDB's split check.
                subsystemPartsList.add("*-" + partsName);
            }

            // 5. 一次性查询所有TC数据
            List<EngineParamDetailPojo> tcDataResults = selectTCFromDB(engineModelPojo.getId(), subsystemPartsList);
            // 6. 在内存中过滤数据，避免多次数据库查询
            for (EngineParamDetailPojo tcData : tcDataResults) {
                String partsName = tcData.getPartsName();
                String paramName = tcData.getParameterName();

                // 快速检查参数名称是否属于该零部件
                Set<String> parameterNameSet = partsParamNameMap.get(partsName);
                // Keeps a row only if its parameter name is listed for its part; for example, "压力"
                // on part "水泵" passes only if the catalogue has a "TC分类表" entry for that part and
                // name.
                if (parameterNameSet != null && parameterNameSet.contains(paramName)) {
                    EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
                    engineParamDetailPojo.setEngineModelId(engineModelPojo.getId());
                    engineParamDetailPojo.setPartsName(partsName);
                    engineParamDetailPojo.setParameterName(paramName);
                    engineParamDetailPojo.setParameterValue(tcData.getParameterValue());
                    result.add(engineParamDetailPojo);
                }
            }
        }

        return result;
    }

    /**
     * Resolves the model by id and reads its detail rows at the model's current version number for
     * the requested pairs. A missing model or a malformed pair throws, so callers get either
     * matching rows or an exception.
     */
    @Override
    public List<EngineParamDetailPojo> selectTCFromDB(String modelId, List<String> subsystemParts) {
        DataEntryEngineModelPojo model = engineModelService.selectBymodelId(modelId);

        if (model == null) {
            throw new CommonException("查询失败：机型不存在");
        }

        Set<String> subsystemSet = new HashSet<>();
        Set<String> partsNameSet = new HashSet<>();

        // Uses the same split rule as the other methods: each entry needs exactly one hyphen, with
        // "/" standing for an empty part.
        subsystemParts.forEach(subsystemPart -> {
            if (subsystemPart.split("-").length != 2) {
                throw new CommonException("查询条件异常,需子系统-零部件名称,若零部件为空则传入“/”");
            }
            String subsystem = subsystemPart.split("-")[0];
            String partsName = subsystemPart.split("-")[1];

            subsystemSet.add(subsystem);
            partsNameSet.add(partsName);
        });

        // The query filters on the model's internal id from the lookup, not the passed modelId,
        // which can differ.
        return bd.getBusinessDatabase().
                eq("engine_model_id", model.getId()).
                eq("major_version", model.getVersionNumber()).
                in("subsystem_name", subsystemSet).
                in("parts_name", partsNameSet).
                doQuery(EngineParamDetailPojo.class).stream()
                // 两个 IN 条件会组合出未请求的子系统-零部件，只保留请求的组合
                .filter(detail -> subsystemParts.contains(detail.getSubsystemName() + "-" + detail.getPartsName()))
                .collect(Collectors.toList());
    }


    // 辅助方法：设置HTTP响应头
    private void setupResponse(HttpServletResponse response, String fileName) throws IOException {
        // Used only by excelExportA; the caller passes the name without an extension.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // URLEncoder turns spaces into "+", which browsers do not decode in filename*, so they
        // become %20; for example "a b" becomes "a%20b".
        String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        // The RFC 5987 filename* form lets the client decode the UTF-8 Chinese name.
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
    }

    /**
     * 设置Excel导出响应
     */
    private void setupExcelResponse(HttpServletResponse response, String fileName) {
        // Unlike setupResponse, the name passed in already ends in ".xlsx" and goes into a quoted
        // filename parameter. The no-cache headers stop clients from reusing an earlier export.
        try {
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            // The name is percent-encoded inside the quoted filename, so how the Chinese
            // characters appear depends on the client decoding it.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);
        } catch (Exception e) {
            log.error("设置Excel响应头失败", e);
            throw new CommonException("设置导出响应头失败");
        }
    }

    /**
     * 获取机型名称映射
     */
    private Map<String, String> getModelNameMapping(List<ModelItem> models) {
        // Maps "modelId-Vversion" to "modelName-Vversion" for the header. Null items, empty ids
        // and models not found are left out, so getCustomHeader shows "未知机型" for them.
        Map<String, String> modelNames = new HashMap<>();
        for (ModelItem model : models) {
            if (model == null || StringUtils.isEmpty(model.getModelId())) {
                log.warn("无效的机型项：model为null或modelId为空");
                continue;
            }
            DataEntryEngineModelPojo modelPojo = engineModelService.selectBymodelId(model.getModelId());
            if (modelPojo != null) {
                // For example, model M1 named "X200" at version 3 maps "M1-V3" to "X200-V3".
                modelNames.put(model.getModelId() + "-V" + model.getParameterVersion(), modelPojo.getModelName() + "-V" + model.getParameterVersion());
            }
        }
        return modelNames;
    }

    /**
     * 加载并处理Redis中的机型数据
     */
    private void loadAndProcessRedisData(ModelComparisonExportRequest request,
                                         List<ModelItem> models,
                                         String userID, List<String> subsystemParts,
                                         Map<String, Map<String, String>> parameterValues) {
        // Each model is handled independently. A null item, an empty id or version, or a missing
        // cache entry leaves that model's column blank, but any exception aborts the whole export.
        for (ModelItem model : models) {
            try {
                // 1. 校验单个机型项
                if (model == null) {
                    log.warn("跳过空的机型项");
                    continue;
                }

                String modelId = model.getModelId();
                String paramVersion = model.getParameterVersion();
                if (StringUtils.isEmpty(modelId) || StringUtils.isEmpty(paramVersion)) {
                    log.warn("机型ID或参数版本为空，跳过该机型：modelId={}, paramVersion={}", modelId, paramVersion);
                    continue;
                }

                // 2. 构建Redis键并校验模板
                String redisKey = userID + ":" + modelId + ":" + paramVersion + ":ComparisonExport";
                if (redisTemplate == null) {
                    throw new CommonException("Redis模板对象未初始化");
                }

                // 3. 从Redis获取数据
                String cachedData = redisTemplate.opsForValue().get(redisKey);
                // An absent or empty cache value is skipped silently, so a model never queried by
                // this user and version simply exports empty cells.
                if (ObjectUtils.isNotEmpty(cachedData)) {
                    // 4. 反序列化缓存数据
                    if (objectMapper == null) {
                        throw new CommonException("ObjectMapper对象未初始化");
                    }
                    // constructCollectionType is needed so Jackson builds EngineParamDetailPojo
                    // elements instead of plain maps.
                    List<EngineParamDetailPojo> allPojos = objectMapper.readValue(
                            cachedData,
                            objectMapper.getTypeFactory().constructCollectionType(List.class, EngineParamDetailPojo.class)
                    );

                    // 5. 过滤无效数据
                    List<EngineParamDetailPojo> filteredPojos = filterEngineParams(allPojos, subsystemParts, request);

                    // 6. 处理过滤后的参数数据
                    processFilteredParams(filteredPojos, modelId, parameterValues);
                }

            } catch (Exception e) {
                // 捕获并包装异常信息，提供更详细的错误描述
                String errorMsg = model != null
                        ? String.format("从Redis读取机型%s数据失败: %s", model.getModelId(), e.getMessage())
                        : "从Redis读取机型数据失败: " + e.getMessage();
                log.error(errorMsg, e);
                // Rethrowing here stops the loop, so later models are not read.
                throw new CommonException(errorMsg, e);
            }
        }
    }

    /**
     * 过滤引擎参数数据
     *
     * @param allPojos       所有引擎参数详情POJO列表
     * @param subsystemParts 子系统部件列表，格式为"子系统-部件"
     * @param request        模型比较导出请求对象
     * @return 过滤后的引擎参数详情列表
     */
    private List<EngineParamDetailPojo> filterEngineParams(List<EngineParamDetailPojo> allPojos,
                                                           List<String> subsystemParts,
                                                           ModelComparisonExportRequest request) {
        // A pojo is kept if any requested pair accepts it. A null list returns a new empty list,
        // so processFilteredParams never sees null.
        if (allPojos == null) {
            // 处理空列表情况，返回空的ArrayList
            return new ArrayList<>();
        }
        // 使用流式处理进行过滤
        return allPojos.stream().filter(pojo -> subsystemParts.stream().anyMatch(part -> {
            // 分割子系统和部件
            String[] parts = part.split("-");
            // Malformed pairs are skipped here instead of throwing, since the request was
            // validated when the data was cached.
            if (parts.length != 2) {
                return false;
            }
            String subsystem = parts[0];
            String partsName = parts[1];

            // 检查参数ID
            if (request.getParameterIds() != null && !request.getParameterIds().isEmpty()) {
                // When parameter ids are given, the pair's subsystem and part are ignored: any
                // well-formed pair lets the pojo through if its parameterId is listed.
                return request.getParameterIds().contains(pojo.getParameterId());
            }

            // 比较子系统和部件名称
            if ("/".equals(partsName)) {
                // A "/" part selects every part of the subsystem; for example "冷却-/" keeps all
                // rows whose subsystem is "冷却".
                return Objects.equals(subsystem, pojo.getSubsystemName());
            } else {
                return Objects.equals(subsystem, pojo.getSubsystemName()) && Objects.equals(partsName, pojo.getPartsName());
            }
        })).collect(Collectors.toList());
    }

    /**
     * 处理过滤后的参数数据，按"子系统-零部件-参数"汇总各机型的参数值
     *
     * @param filteredPojos   过滤后的参数数据列表
     * @param modelId         机型ID
     * @param parameterValues 汇总结果，方法内添加/更新参数值
     */
    private void processFilteredParams(List<EngineParamDetailPojo> filteredPojos,
                                       String modelId,
                                       Map<String, Map<String, String>> parameterValues) {
        // Merges one model's values into the shared sorted map: outer key
        // "subsystem-part-parameter", inner key "modelId-majorVersion". A later pojo with the same
        // keys overwrites the earlier value.
        filteredPojos.forEach(pojo -> {
            // 参数项及参数名称、子系统名称校验
            if (pojo == null || StringUtils.isEmpty(pojo.getParameterName()) || StringUtils.isEmpty(pojo.getSubsystemName())) {
                log.warn("跳过无效参数项: {}", pojo);
                return;
            }

            String paramName = pojo.getParameterName();
            String subsystemName = pojo.getSubsystemName();
            String partsName = pojo.getPartsName();
            String parameterValue = pojo.getParameterValue();

            // A null part name appears as the text "null" in the key; for example "冷却-水泵-流量".
            String mapKey = subsystemName + "-" + partsName + "-" + paramName;

            // The inner key uses the pojo's majorVersion, which buildExcelData looks up through
            // the request's parameterVersion, so the two must be equal strings for the value to
            // appear.
            parameterValues.computeIfAbsent(mapKey, k -> new HashMap<>())
                    .put(modelId + "-" + pojo.getMajorVersion(), parameterValue);
        });
    }

    /**
     * 构建Excel数据
     */
    private List<List<String>> buildExcelData(List<ModelItem> models, Map<String, Map<String, String>> parameterValues) {
        // Makes one row per merged key, in the TreeMap's Chinese-collation order, followed by one
        // cell per requested model.
        List<List<String>> excelData = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : parameterValues.entrySet()) {
            String key = entry.getKey();
            Map<String, String> values = entry.getValue();
            List<String> row = new ArrayList<>();
            // The limit of 3 keeps hyphens inside the parameter name: "冷却-水泵-进口-压力" gives "冷却",
            // "水泵" and "进口-压力".
            row.add(key.split("-", 3)[0]);
            row.add(key.split("-", 3)[1]);
            row.add(key.split("-", 3)[2]);

            for (ModelItem model : models) {
                // A null model item yields key "", which finds no value, so its cell is blank
                // while still holding its column position.
                String modelKey = model != null ? model.getModelId() + "-" + model.getParameterVersion() : "";
                row.add(values.getOrDefault(modelKey, ""));
            }
            excelData.add(row);
        }
        return excelData;
    }

    /**
     * 获取自定义表头
     */
    private List<List<String>> getCustomHeader(List<ModelItem> models,
                                               Map<String, String> modelNames) {
        // Each inner list is one column holding a single header cell: three fixed columns, then
        // one per model in request order, matching buildExcelData's rows.
        List<List<String>> header = new ArrayList<>();

        // 子系统、零部件和参数列
        header.add(Collections.singletonList("子系统"));
        header.add(Collections.singletonList("零部件"));
        header.add(Collections.singletonList("参数"));

        // 机型列
        for (ModelItem model : models) {
            // The "-V" key form must match getModelNameMapping; models missing from that map are
            // shown as "未知机型".
            String modelName = model == null ? "未知机型" : modelNames.getOrDefault(model.getModelId() + "-V" + model.getParameterVersion(), "未知机型");
            header.add(Collections.singletonList(modelName));
        }

        return header;
    }
}
