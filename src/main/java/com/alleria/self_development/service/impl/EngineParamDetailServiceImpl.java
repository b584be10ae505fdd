/*
 * Builds and maintains engine-model parameter data for a fill-in workflow. It assembles
 * subsystem-to-parts trees for entry templates, reads and writes EngineParamDetailPojo rows
 * through the BusinessDatabase query builder, and moves parameter rows in and out of Excel
 * workbooks with EasyExcel. When a responsible person assigns fillers, it also keeps the matching
 * to-do, initiated and completed task records in step. Most read paths first settle on a model's
 * current major version from DataEntryEngineModelPojo and then query the detail rows for that
 * version. Those rows are then filtered through ModelRoleService permission paths, except when one
 * of the user's menu views is flagged as admin. The tree builders order subsystems by Chinese
 * collation and put a whole-vehicle group, built from the model's own attributes, ahead of them.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.definesys.mpaas.query.MpaasQuery;
import com.definesys.mpaas.query.MpaasQueryFactory;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.EngineParamDetailExcel;
import com.alleria.self_development.controller.request.EngineParamDetailRequest;
import com.alleria.self_development.domain.dto.EngineDeptUpdateDTO;
import com.alleria.self_development.domain.dto.EngineDeptUpdateItem;
import com.alleria.self_development.domain.dto.EngineParamDetailDTO;
import com.alleria.self_development.domain.enums.CurrentNodeEnum;
import com.alleria.self_development.domain.enums.DistributeStatusEnum;
import com.alleria.self_development.domain.enums.ParamOperationEnum;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.ResponsiblePersonPojo;
import com.alleria.self_development.domain.pojo.TemplateAndParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.domain.view.MenuParamView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.exception.ExcelImportException;
import com.alleria.self_development.listener.EngineParamDetailListener;
import com.alleria.self_development.service.DataEntryEngineModelService;
import com.alleria.self_development.service.DataEntryService;
import com.alleria.self_development.service.EngineParamDetailService;
import com.alleria.self_development.service.ModelRoleService;
import com.alleria.self_development.service.ResponsiblePerService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * A Spring singleton whose only state is the injected collaborators plus the shared formatter, so
 * one call's data never carries into the next call.
 */
@Service
@Slf4j
public class EngineParamDetailServiceImpl implements EngineParamDetailService {
    /**
     * Every query, update and insert in this class begins with bd.getBusinessDatabase(), chains
     * eq/in/update conditions, and ends in a doQuery, doQueryFirst, doUpdate, doInsert or
     * doBatchInsert call.
     */
    @Resource
    private BusinessDatabase bd;
    @Resource
    private MpaasQueryFactory mpaasQueryFactory;
    @Resource
    private DataEntryEngineModelService dataEntryEngineModelService;
    @Resource
    private DataEntryService dataEntryService;
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;
    @Resource
    private ResponsiblePerService responsiblePerService;
    @Resource
    private ModelRoleService modelRoleService;

    /**
     * Used only to timestamp the export file name, to the second. DateTimeFormatter is immutable,
     * so one instance serves concurrent requests. Its output holds a space and colons, which
     * setupResponse percent-encodes.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 生成参数填报excel通过模板
     *
     * @param modelID
     * @param tcData
     * @param userId
     * @return Map<String, Set < String>>
     */
    @Override
    public Map<String, Set<String>> selectParamList(String modelID, String tcData, String userId) {
        //1. 查询系统和部件
        List<ParameterPojo> allByNewVersion;
        // Only the exact value "tc" picks the variant that keeps just the highest version of each
        // template name. Null, empty or any other value reads parameters from every COMPLETE
        // template.
        if (ObjectUtils.isNotEmpty(tcData) && "tc".equals(tcData)) {
            allByNewVersion = selectAllAndTcByNewVersion();
        } else {
            allByNewVersion = selectAllByNewVersion();
        }
        // Drops the parameters the user has no permission path for. A null or empty userId, or any
        // menu view flagged admin, keeps the whole list.
        List<ParameterPojo> parameters = selectParamByUserPermission(allByNewVersion, userId);

        // Throws CommonException when no template has status COMPLETE, before any grouping work is
        // done.
        List<TemplatePojo> templates = bd.getBusinessDatabase()
                .eq("status", "COMPLETE").doQuery(TemplatePojo.class);
        if (ObjectUtils.isEmpty(templates)) {
            throw new CommonException("未找到未找到已发布的参数模板");
        }
        // 使用 AtomicInteger 自动维护编号
        AtomicInteger seq = new AtomicInteger(1);
        // 子系统名称排序，记录处理后的子系统名称与递增序号
        LinkedHashMap<String, Integer> subsystemOrderMap = parameters.stream()
                .sorted(Comparator.comparing(
                        ParameterPojo::getSubsystemName,
                        Collator.getInstance(Locale.CHINA)
                ).thenComparing(
                        ParameterPojo::getParameterName,
                        Collator.getInstance(Locale.CHINA) // 中文拼音排序
                ))
                .map(ParameterPojo::getSubsystemName)
                .distinct()
                .collect(Collectors.toMap(
                        s -> s,               // key: 子系统名称
                        s -> seq.getAndIncrement(),                 // value: 序号，初始为 1，依次递增
                        (o1, o2) -> o1,     // value 冲突解决策略，保留前者
                        LinkedHashMap::new              // 保持插入顺序
                ));
        // 分组
        Map<String, Set<String>> partsBySubsystem = parameters.stream()
                .collect(Collectors.groupingBy(
                        ParameterPojo::getSubsystemName,
                        Collectors.mapping(ParameterPojo::getPartsName, Collectors.toSet())
                ));
        // subsystemOrderMap gives each subsystem the 1-based position of its first row, after rows
        // are sorted by subsystem and then parameter name under Chinese collation. Because the
        // subsystem is the primary sort key, that position equals the subsystem's own collation
        // rank. Setting 整车参数 to 0 makes the whole-vehicle group come first in the result. For
        // example, rows in subsystems B, A, A give A=1 and B=2, so the order is 整车参数, A, B. The
        // whole-vehicle group is added only when modelID is non-empty.
        if (ObjectUtils.isNotEmpty(modelID)) {
            subsystemOrderMap.put("整车参数", 0);
            // The model's attributes become "label:value" strings in a HashSet. Their order within
            // the group is therefore not fixed, and two identical strings collapse into one entry.
            DataEntryEngineModelPojo dataEntryEngineModelPojo = dataEntryEngineModelService.selectBymodelId(modelID);
            String productNumber = dataEntryEngineModelPojo.getProductNumber();
            String plate = dataEntryEngineModelPojo.getPlate();
            String platform = dataEntryEngineModelPojo.getPlatform();
            String series = dataEntryEngineModelPojo.getSeries();
            String marketSegment = dataEntryEngineModelPojo.getMarketSegment();
            String projectName = dataEntryEngineModelPojo.getProjectName();
            String projectNumber = dataEntryEngineModelPojo.getProjectNumber();
            String brand = dataEntryEngineModelPojo.getBrand();
            String emission = dataEntryEngineModelPojo.getEmission();
            String burnType = dataEntryEngineModelPojo.getBurnType();
            String engineCapacity = dataEntryEngineModelPojo.getEngineCapacity();
            Date productionDate = dataEntryEngineModelPojo.getProductionDate();
            String manufacturerName = dataEntryEngineModelPojo.getManufacturerName();
            String manufacturerAbbreviation = dataEntryEngineModelPojo.getManufacturerAbbreviation();
            Set<String> vehicleParameters = new HashSet<>();
            // A model whose getYcOrOth equals the literal compared here gets only a status-code
            // entry built from the product number. Every other model gets product number, brand,
            // both manufacturer names and production date instead. Both branches then add the
            // shared attributes below.
            if ("玉柴".equals(dataEntryEngineModelPojo.getYcOrOth())) {
                // These fields are not passed through nvl, so a null attribute appears as the text
                // "null" after the label.
                vehicleParameters.add("状态代号:" + productNumber);
            } else {
                vehicleParameters.add("产品编号:" + productNumber);
                vehicleParameters.add("品牌:" + brand);
                vehicleParameters.add("厂家全称:" + manufacturerName);
                vehicleParameters.add("厂家简称:" + manufacturerAbbreviation);
                // A missing production date yields an empty value after the label rather than
                // "null". A set date is formatted as year-month-day.
                vehicleParameters.add("生产日期:" + (productionDate == null ? ""
                        : new SimpleDateFormat("yyyy-MM-dd").format(productionDate)));
            }
            vehicleParameters.add("产品型号:" + dataEntryEngineModelPojo.getModelName());
            vehicleParameters.add("板块:" + plate);
            vehicleParameters.add("平台:" + platform);
            vehicleParameters.add("系列:" + series);
            vehicleParameters.add("细分市场:" + marketSegment);
            vehicleParameters.add("项目名称:" + projectName);
            vehicleParameters.add("项目编号:" + projectNumber);
            vehicleParameters.add("排放:" + emission);
            vehicleParameters.add("燃烧类型:" + burnType);
            vehicleParameters.add("排量:" + engineCapacity);
            // Put last, so this group replaces any real subsystem that happens to use the same
            // 整车参数 name.
            partsBySubsystem.put("整车参数", vehicleParameters);
        }
        // 按子系统名称顺序重新构建 Map
        return partsBySubsystem.entrySet().stream()
                .sorted(Comparator.comparing(entry -> subsystemOrderMap.getOrDefault(entry.getKey(), Integer.MAX_VALUE)))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ));
    }


    /**
     * Turns null into an empty string and anything else into its toString(), so a missing
     * attribute renders as, for example, "品牌:" instead of "品牌:null".
     */
    private static String nvl(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 生成参数填报excel通过模板
     *
     * @param modelID
     * @param parameterVersion
     * @param userId
     * @return Map<String, Set < String>>
     */
    public Map<String, Set<String>> selectParamListByDetails(String modelID, Integer parameterVersion, String userId) {
        // With no explicit version, the model row's current versionNumber is used. An unknown
        // modelID fails here with CommonException before any detail rows are read.
        if (parameterVersion == null) {
            DataEntryEngineModelPojo engineModel = bd
                    .getBusinessDatabase()
                    .eq("id", modelID)
                    .doQueryFirst(DataEntryEngineModelPojo.class);

            if (engineModel == null) {
                throw new CommonException("未找到该型号的参数");
            }
            parameterVersion = engineModel.getVersionNumber();
        }
        // Only rows of this model and major version that pass the user's permission check feed the
        // tree.
        List<EngineParamDetailPojo> pojoList = selectByUserPermission(modelID, parameterVersion,userId);
        // 使用 AtomicInteger 自动维护编号
        AtomicInteger seq = new AtomicInteger(1);
        // 子系统名称排序，记录处理后的子系统名称与递增序号
        LinkedHashMap<String, Integer> subsystemOrderMap = pojoList.stream()
                .sorted(Comparator.comparing(
                        EngineParamDetailPojo::getSubsystemName,
                        Collator.getInstance(Locale.CHINA)
                ).thenComparing(
                        EngineParamDetailPojo::getParameterName,
                        Collator.getInstance(Locale.CHINA) // 中文拼音排序
                ))
                .map(EngineParamDetailPojo::getSubsystemName)
                .distinct()
                .collect(Collectors.toMap(
                        s -> s,               // key: 子系统名称
                        s -> seq.getAndIncrement(),                 // value: 序号，初始为 1，依次递增
                        (o1, o2) -> o1,     // value 冲突解决策略，保留前者
                        LinkedHashMap::new              // 保持插入顺序
                ));
        // 分组
        Map<String, Set<String>> partsBySubsystem = pojoList.stream()
                .collect(Collectors.groupingBy(
                        EngineParamDetailPojo::getSubsystemName,
                        Collectors.mapping(EngineParamDetailPojo::getPartsName, Collectors.toSet())
                ));
        // The rest mirrors selectParamList, except that every attribute goes through nvl and the
        // model is read directly from bd rather than through DataEntryEngineModelService.
        if (ObjectUtils.isNotEmpty(modelID)) {
            subsystemOrderMap.put("整车参数", 0);
            // This second lookup of the same model row throws its own message if the row is
            // missing. That case can only arise when parameterVersion was supplied by the caller.
            DataEntryEngineModelPojo dataEntryEngineModelPojo = bd.getBusinessDatabase()
                    .eq("id", modelID).doQueryFirst(DataEntryEngineModelPojo.class);

            if (dataEntryEngineModelPojo == null) {
                throw new CommonException("未找到机型的数据");
            }
            String productNumber = nvl(dataEntryEngineModelPojo.getProductNumber());
            String plate = nvl(dataEntryEngineModelPojo.getPlate());
            String platform = nvl(dataEntryEngineModelPojo.getPlatform());
            String series = nvl(dataEntryEngineModelPojo.getSeries());
            String marketSegment = nvl(dataEntryEngineModelPojo.getMarketSegment());
            String projectName = nvl(dataEntryEngineModelPojo.getProjectName());
            String projectNumber = nvl(dataEntryEngineModelPojo.getProjectNumber());
            String brand = nvl(dataEntryEngineModelPojo.getBrand());
            String emission = nvl(dataEntryEngineModelPojo.getEmission());
            String burnType = nvl(dataEntryEngineModelPojo.getBurnType());
            String engineCapacity = nvl(dataEntryEngineModelPojo.getEngineCapacity());
            String productionDateStr = "";
            // A new SimpleDateFormat is created per call because instances of that class are not
            // thread-safe and must not be shared between requests.
            if (dataEntryEngineModelPojo.getProductionDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                productionDateStr = sdf.format(dataEntryEngineModelPojo.getProductionDate());
            }
            String manufacturerName = nvl(dataEntryEngineModelPojo.getManufacturerName());
            String manufacturerAbbreviation = nvl(dataEntryEngineModelPojo.getManufacturerAbbreviation());
            Set<String> vehicleParameters = new HashSet<>();
            // The same split as in selectParamList: the compared literal gets only the status-code
            // entry, while other models list product number, brand, manufacturer names and the
            // formatted production date.
            if ("玉柴".equals(dataEntryEngineModelPojo.getYcOrOth())) {
                vehicleParameters.add("状态代号:" + productNumber);
            } else {
                vehicleParameters.add("产品编号:" + productNumber);
                vehicleParameters.add("品牌:" + brand);
                vehicleParameters.add("厂家全称:" + manufacturerName);
                vehicleParameters.add("厂家简称:" + manufacturerAbbreviation);
                vehicleParameters.add("生产日期:" + productionDateStr);
            }
            // The model name is not wrapped in nvl, so a null name still shows as "null".
            vehicleParameters.add("产品型号:" + dataEntryEngineModelPojo.getModelName());
            vehicleParameters.add("板块:" + plate);
            vehicleParameters.add("平台:" + platform);
            vehicleParameters.add("系列:" + series);
            vehicleParameters.add("细分市场:" + marketSegment);
            vehicleParameters.add("项目名称:" + projectName);
            vehicleParameters.add("项目编号:" + projectNumber);
            vehicleParameters.add("排放:" + emission);
            vehicleParameters.add("燃烧类型:" + burnType);
            vehicleParameters.add("排量:" + engineCapacity);

            partsBySubsystem.put("整车参数", vehicleParameters);
        }
        // 按子系统名称顺序重新构建 Map
        return partsBySubsystem.entrySet().stream()
                .sorted(Comparator.comparing(entry -> subsystemOrderMap.getOrDefault(entry.getKey(), Integer.MAX_VALUE)))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ));
    }

    /**
     * Loads every detail row for the model and major version, then narrows them by the user's
     * permission paths. Admins, and calls without a userId, get the full list.
     */
    private List<EngineParamDetailPojo> selectByUserPermission(String modelID, Integer parameterVersion, String userId) {
        List<EngineParamDetailPojo> pojoList = bd.getBusinessDatabase()
                .eq("engine_model_id", modelID)
                .eq("major_version", parameterVersion)
                .doQuery(EngineParamDetailPojo.class);
        //如果是管理员直接返回
        if (userId != null && !userId.isEmpty()) {
            // If even one of the user's menu views has isAdmin equal to 1, filtering is skipped
            // and the loop returns at once.
            List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);
            for (MenuParamView menuParamView : menuParamViews) {
                if (menuParamView.getIsAdmin() != null && menuParamView.getIsAdmin() == 1) {
                    return pojoList;
                }
            }

            // The model row supplies the single root name, getYcOrOth() plus "发动机数据", that
            // permission paths are matched against. A user therefore sees only rows under that
            // model's own data category.
            DataEntryEngineModelPojo model = bd.getBusinessDatabase()
                    .eq("id", modelID)
                    .doQueryFirst(DataEntryEngineModelPojo.class);
            // Collecting into a Set removes duplicate permission paths that come from several menu
            // views.
            Set<String> permissionPaths = menuParamViews.stream().map(MenuParamView::getPermissionPath).collect(Collectors.toSet());
            return pojoList.stream()
                    .filter(pojo -> modelRoleService.matchesAnyPermission(
                            pojo, modelRoleService.buildPermissionIndex(permissionPaths),
                            model.getYcOrOth() + "发动机数据"
                    ))
                    .collect(Collectors.toList());
        }
        // Reached only for a null or empty userId, which returns every row unfiltered.
        return pojoList;
    }

    /**
     * 生成参数填报excel通过模板
     *
     * @param modelID
     * @param parameterVersion
     * @param userId
     * @return Map<String, Map < String, Set < String>>>
     */
    @Override
    public Map<String, Map<String, Set<String>>> selectParamListAndModel(String modelID, Integer parameterVersion, String userId) {
        // The result has exactly one entry, keyed by the model's product number, whose value is
        // the ordered subsystem-to-parts tree.
        HashMap<String, Map<String, Set<String>>> map = new HashMap<>();
        DataEntryEngineModelPojo dataEntryEngineModelPojo = dataEntryEngineModelService.selectBymodelId(modelID);
        // ObjectUtils.isEmpty is true for null, so an unknown modelID ends in CommonException
        // rather than a null dereference below.
        if (ObjectUtils.isEmpty(dataEntryEngineModelPojo)) {
            throw new CommonException("未找到该机型");
        }
        String productNumber = dataEntryEngineModelPojo.getProductNumber();
        // Permission-filtered tree for the version given, or for the model's current version when
        // parameterVersion is null.
        map.put(productNumber, selectParamListByDetails(modelID, parameterVersion, userId));
        return map;
    }

    /**
     * 按填报人生成参数填报结构，以产品编号为键
     *
     * @param modelID
     * @param parameterVersion
     * @param userId
     * @return Map<String, Map < String, Set < String>>>
     */
    @Override
    public Map<String, Map<String, Set<String>>> selectParamListAndModelForFilledBy(String modelID, Integer parameterVersion, String userId) {
        // Same shape as selectParamListAndModel, but the tree holds only rows already assigned to
        // userId as filler.
        HashMap<String, Map<String, Set<String>>> map = new HashMap<>();
        DataEntryEngineModelPojo dataEntryEngineModelPojo = dataEntryEngineModelService.selectBymodelId(modelID);
        if (ObjectUtils.isEmpty(dataEntryEngineModelPojo)) {
            throw new CommonException("未找到该机型");
        }
        String productNumber = dataEntryEngineModelPojo.getProductNumber();
        // The filler-scoped tree replaces the permission-scoped one used by
        // selectParamListAndModel.
        map.put(productNumber, selectParamListByDetailsForFilledBy(modelID, parameterVersion, userId));
        return map;
    }

    private Map<String, Set<String>> selectParamListByDetailsForFilledBy(String modelID, Integer parameterVersion, String userId) {
        // A null version falls back to the model's current versionNumber, and an unknown model
        // aborts with CommonException.
        if (parameterVersion == null) {
            DataEntryEngineModelPojo engineModel = bd
                    .getBusinessDatabase()
                    .eq("id", modelID)
                    .doQueryFirst(DataEntryEngineModelPojo.class);

            if (engineModel == null) {
                throw new CommonException("未找到该型号的参数");
            }
            parameterVersion = engineModel.getVersionNumber();
        }
        // Only rows assigned to this user as filler feed the tree. With no userId the tree holds
        // just the whole-vehicle group, provided modelID is non-empty.
        List<EngineParamDetailPojo> pojoList = selectByFilledBy(modelID, parameterVersion,userId);
        // 使用 AtomicInteger 自动维护编号
        AtomicInteger seq = new AtomicInteger(1);
        // 子系统名称排序，记录处理后的子系统名称与递增序号
        LinkedHashMap<String, Integer> subsystemOrderMap = pojoList.stream()
                .sorted(Comparator.comparing(
                        EngineParamDetailPojo::getSubsystemName,
                        Collator.getInstance(Locale.CHINA)
                ).thenComparing(
                        EngineParamDetailPojo::getParameterName,
                        Collator.getInstance(Locale.CHINA) // 中文拼音排序
                ))
                .map(EngineParamDetailPojo::getSubsystemName)
                .distinct()
                .collect(Collectors.toMap(
                        s -> s,               // key: 子系统名称
                        s -> seq.getAndIncrement(),                 // value: 序号，初始为 1，依次递增
                        (o1, o2) -> o1,     // value 冲突解决策略，保留前者
                        LinkedHashMap::new              // 保持插入顺序
                ));
        // 分组
        Map<String, Set<String>> partsBySubsystem = pojoList.stream()
                .collect(Collectors.groupingBy(
                        EngineParamDetailPojo::getSubsystemName,
                        Collectors.mapping(EngineParamDetailPojo::getPartsName, Collectors.toSet())
                ));
        // Identical to the whole-vehicle block in selectParamListByDetails: the group is ranked 0
        // and its attributes are null-safe through nvl.
        if (ObjectUtils.isNotEmpty(modelID)) {
            subsystemOrderMap.put("整车参数", 0);
            DataEntryEngineModelPojo dataEntryEngineModelPojo = bd.getBusinessDatabase().eq("id", modelID).doQueryFirst(DataEntryEngineModelPojo.class);
            if (dataEntryEngineModelPojo == null) {
                throw new CommonException("未找到机型的数据");
            }
            String productNumber = nvl(dataEntryEngineModelPojo.getProductNumber());
            String plate = nvl(dataEntryEngineModelPojo.getPlate());
            String platform = nvl(dataEntryEngineModelPojo.getPlatform());
            String series = nvl(dataEntryEngineModelPojo.getSeries());
            String marketSegment = nvl(dataEntryEngineModelPojo.getMarketSegment());
            String projectName = nvl(dataEntryEngineModelPojo.getProjectName());
            String projectNumber = nvl(dataEntryEngineModelPojo.getProjectNumber());
            String brand = nvl(dataEntryEngineModelPojo.getBrand());
            String emission = nvl(dataEntryEngineModelPojo.getEmission());
            String burnType = nvl(dataEntryEngineModelPojo.getBurnType());
            String engineCapacity = nvl(dataEntryEngineModelPojo.getEngineCapacity());
            String productionDateStr = "";
            if (dataEntryEngineModelPojo.getProductionDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                productionDateStr = sdf.format(dataEntryEngineModelPojo.getProductionDate());
            }
            String manufacturerName = nvl(dataEntryEngineModelPojo.getManufacturerName());
            String manufacturerAbbreviation = nvl(dataEntryEngineModelPojo.getManufacturerAbbreviation());
            Set<String> vehicleParameters = new HashSet<>();
            if ("玉柴".equals(dataEntryEngineModelPojo.getYcOrOth())) {
                vehicleParameters.add("状态代号:" + productNumber);
            } else {
                vehicleParameters.add("产品编号:" + productNumber);
                vehicleParameters.add("品牌:" + brand);
                vehicleParameters.add("厂家全称:" + manufacturerName);
                vehicleParameters.add("厂家简称:" + manufacturerAbbreviation);
                vehicleParameters.add("生产日期:" + productionDateStr);
            }
            vehicleParameters.add("产品型号:" + dataEntryEngineModelPojo.getModelName());
            vehicleParameters.add("板块:" + plate);
            vehicleParameters.add("平台:" + platform);
            vehicleParameters.add("系列:" + series);
            vehicleParameters.add("细分市场:" + marketSegment);
            vehicleParameters.add("项目名称:" + projectName);
            vehicleParameters.add("项目编号:" + projectNumber);
            vehicleParameters.add("排放:" + emission);
            vehicleParameters.add("燃烧类型:" + burnType);
            vehicleParameters.add("排量:" + engineCapacity);

            partsBySubsystem.put("整车参数", vehicleParameters);
        }
        // 按子系统名称顺序重新构建 Map
        return partsBySubsystem.entrySet().stream()
                .sorted(Comparator.comparing(entry -> subsystemOrderMap.getOrDefault(entry.getKey(), Integer.MAX_VALUE)))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ));
    }

    /**
     * Restricts rows to those distributed to this filler (is_distributed_filled = 1). The list
     * passed to the version_status in-condition holds the DRAFT code together with null.
     */
    private List<EngineParamDetailPojo> selectByFilledBy(String modelID, Integer parameterVersion, String userId) {
        if (userId != null && !userId.isEmpty()) {
            return bd.getBusinessDatabase()
                    .eq("engine_model_id", modelID)
                    .eq("major_version", parameterVersion)
                    .eq("filled_by", userId)
                    .eq("is_distributed_filled",1)
                    .in("version_status", Arrays.asList(ParamValueVersionEnum.DRAFT.getCode(), null))
                    .doQuery(EngineParamDetailPojo.class);
        }
        // Without a user there is nothing assigned, so an empty list is returned and no query
        // runs.
        return new ArrayList<>();
    }

    /**
     * @param file
     * @Description excel数据导入
     */
    @Override
    public void excelImport(MultipartFile file, String modelId, String userId) {
        // The model is checked before the upload stream is opened, so a bad modelId fails without
        // reading the file.
        DataEntryEngineModelPojo modelPojo = dataEntryEngineModelService.selectBymodelId(modelId);
        if (ObjectUtils.isEmpty(modelPojo)) {
            throw new ExcelImportException("发动机型号不存在");
        }
        try {
            // readAll processes every sheet of the workbook, mapping each row to
            // EngineParamDetailExcel and handing it to a fresh listener built with bd, the model
            // row and the importing user.
            EasyExcel.read(file.getInputStream(),
                            EngineParamDetailExcel.class,
                            new EngineParamDetailListener(bd, modelPojo, userId))
                    .build()
                    .readAll();

        } catch (IOException e) {
            // An IOException from opening the upload becomes ExcelImportException with a fixed
            // message; the original exception is neither attached nor logged.
            log.error("导入失败IO异常");
            throw new ExcelImportException("导入失败IO异常");
        } catch (RuntimeException e) {
            // Any runtime failure raised while reading, including one thrown by the listener, is
            // rewrapped as ExcelImportException carrying the same message.
            throw new ExcelImportException(e.getMessage());
        }
    }


    /**
     * @param response
     * @return void
     * @Description excel导出
     */
    @Override
    public void excelExport(HttpServletResponse response, String modelId, String userId) {
        //获取所有的参数Pojo
        List<EngineParamDetailPojo> engineParams = bd.getBusinessDatabase()
                .eq("engine_model_id", modelId).eq("filled_by", userId).doQuery(EngineParamDetailPojo.class);
        // Exports only rows whose filled_by is this user, across every version of the model. With
        // none, it throws before the response is configured or written.
        if (ObjectUtils.isEmpty(engineParams)) {
            log.error("模板参数为空");
            throw new ExcelImportException("模板参数未配置");
        }
        // 表头样式
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // Only header cells get the grey fill and the bold 12-point font. Content cells use an
        // empty WriteCellStyle.
        headWriteCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex()); // 灰色背景
        // 设置表头字体样式
        WriteFont headWriteFont = new WriteFont();
        headWriteFont.setFontHeightInPoints((short) 12);
        headWriteFont.setBold(true); // 是否加粗
        headWriteCellStyle.setWriteFont(headWriteFont);
        // 样式策略（表头灰色，内容无样式）
        HorizontalCellStyleStrategy horizontalCellStyleStrategy = new HorizontalCellStyleStrategy(headWriteCellStyle, new WriteCellStyle());
        // 按系统分组
        List<String> sheetNames = engineParams.stream()
                .map(EngineParamDetailPojo::getSubsystemName)
                .distinct()
                .collect(Collectors.toList());
        // One sheet is written per distinct subsystem, in the order subsystems first appear in the
        // query result. try-with-resources closes the writer, which finishes the workbook into the
        // response stream.
        try (ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream()).build()) {
            // Headers are set inside the try but before any sheet data is written, so they go out
            // ahead of the workbook bytes.
            setupResponse(response, "参数值导入模板" + formatter.format(LocalDateTime.now()));

            // 为每个分组创建 Sheet
            for (int i = 0; i < sheetNames.size(); i++) {
                // Sheet number i and its name line up with sheetNames, so the first subsystem seen
                // becomes sheet 0.
                String sheetName = sheetNames.get(i);
                // Rows are matched to the sheet by exact subsystem name equality. Every row lands
                // on exactly one sheet because sheetNames came from these same rows.
                List<EngineParamDetailPojo> parameterList = engineParams.stream().
                        filter(x -> x.getSubsystemName().equals(sheetName)).collect(Collectors.toList());
                // 转换并填充ID
                List<EngineParamDetailExcel> engineParamDetailExcels = new ArrayList<>();
                for (EngineParamDetailPojo parameter : parameterList) {
                    EngineParamDetailExcel engineParamDetailExcel = new EngineParamDetailExcel();
                    // Copies the properties whose names match between the pojo and the Excel row
                    // class; the id is then set explicitly.
                    BeanUtils.copyProperties(parameter, engineParamDetailExcel);
                    engineParamDetailExcel.setId(parameter.getId());
                    engineParamDetailExcels.add(engineParamDetailExcel);
                }
                // 写入当前Sheet
                WriteSheet sheet = EasyExcel.writerSheet(i, sheetNames.get(i))
                        .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                        .registerWriteHandler(horizontalCellStyleStrategy)
                        .head(EngineParamDetailExcel.class)
                        .build();

                // Writes this subsystem's rows, using the head and styles registered on the sheet.
                excelWriter.write(engineParamDetailExcels, sheet);
            }

        } catch (Exception e) {
            // Any failure, including an IOException from the output stream or setupResponse,
            // becomes a CommonException with a fixed message, and the cause is dropped.
            throw new CommonException("导出Excel文件异常");
        }

    }

    /**
     * @param engineParamDetailRequest
     * @return List<EngineParamDetailDTO>
     * @Description 通过机型型号获取，系统、部件、获取当前机型的所有参数
     */
    @Override
    public List<EngineParamDetailDTO> selectValueByParam(EngineParamDetailRequest engineParamDetailRequest) {
        //获取当前机型的ID
        String engineModelID = engineParamDetailRequest.getEngineModelID();
        //获取到子系统
        String subsystemName = engineParamDetailRequest.getSubsystemName();
        //获取到部件名称
        String parameterType = engineParamDetailRequest.getParameterType();
        // All three filters are mandatory; a null or empty one aborts with CommonException before
        // querying.
        if (ObjectUtils.isEmpty(engineModelID) ||
                ObjectUtils.isEmpty(subsystemName) || ObjectUtils.isEmpty(parameterType)
        ) {
            throw new CommonException("传入参数为空，请检查");
        }
        // The request's parameterType value is matched against the parameter_type column, across
        // every major version of the model.
        List<EngineParamDetailPojo> detailPojos = bd.getBusinessDatabase()
                .eq("engine_model_id", engineModelID)
                .eq("subsystem_name", subsystemName)
                .eq("parameter_type", parameterType)
                .doQuery(EngineParamDetailPojo.class);
        // Each row is shallow-copied into a DTO by matching property names; nothing else is
        // resolved.
        ArrayList<EngineParamDetailDTO> engineParamDetailDTOS = new ArrayList<>();
        for (EngineParamDetailPojo detailPojo : detailPojos) {
            EngineParamDetailDTO engineParamDetailDTO = new EngineParamDetailDTO();
            BeanUtils.copyProperties(detailPojo, engineParamDetailDTO);
            engineParamDetailDTOS.add(engineParamDetailDTO);
        }
        return engineParamDetailDTOS;
    }

    /**
     * @param request
     * @return Map<String, List<EngineParamDetailDTO>>
     * @Description 回显批量修改参数的结构信息
     */
    @Override
    public Map<String, List<EngineParamDetailDTO>> selectValueByMoreParam(EngineParamDetailRequest request) {
        // Turns a list of "subsystem-part" selectors into DTOs with resolved filler, responsible
        // person and unit, then groups them by subsystem.
        List<EngineParamDetailDTO> engineParamDetailDTOS = new ArrayList<>();
        //获取当前机型的PO,以备后续的数据查询
        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", request.getEngineModelID()).doQueryFirst(DataEntryEngineModelPojo.class);
        if (ObjectUtils.isEmpty(model)) {
            throw new CommonException("机型不存在，请检查");
        }
        Set<String> subsystemSet = new HashSet<>();
        Set<String> partsNameSet = new HashSet<>();
        // Each selector must split on "-" into exactly two pieces. "Fuel-/" gives subsystem Fuel
        // and part "/". "Fuel-" splits into a single piece, and "A-B-C" into three, so both are
        // rejected.
        request.getSubsystemParts().forEach(subsystemPart -> {
            if (subsystemPart.split("-").length != 2) {
                throw new CommonException("查询条件异常,需子系统-零部件名称,若零部件为空则传入“/”");
            }
            //若无零部件传入"/"
            String subsystem = subsystemPart.split("-")[0];
            String partsName = subsystemPart.split("-")[1];
            subsystemSet.add(subsystem);
            partsNameSet.add(partsName);
        });
        // Subsystems and parts are filtered by two independent IN sets. Selectors A-x and B-y
        // therefore also match rows in A-y and B-x.
        MpaasQuery query = bd.getBusinessDatabase()
                .eq("engine_model_id", model.getId())
                .in("subsystem_name", subsystemSet)
                .in("parts_name", partsNameSet);
        // Filters in priority order: filler id, matched against last_updated_by; then responsible
        // person; otherwise the requested version, falling back to the model's current one. The
        // first two always use the current version.
        if (ObjectUtils.isNotEmpty(request.getFilledById())) {
            query.eq("last_updated_by", request.getFilledById());
            query.eq("major_version", model.getVersionNumber());
        } else if (ObjectUtils.isNotEmpty(request.getResponsiblePersonId())) {
            query.eq("responsible_person_id", request.getResponsiblePersonId());
            query.eq("major_version", model.getVersionNumber());
        } else {
            //未指定版本时使用机型当前版本
            Integer version = model.getVersionNumber();
            if (request.getParameterVersion()!=null) {
                version=request.getParameterVersion();
            }
            query.eq("major_version",version);
        }
        List<EngineParamDetailPojo> pojoList = query.doQuery(EngineParamDetailPojo.class);
        // When nothing was last updated by the filler, this retries with the filler id against
        // filled_by, under the same subsystem, part and version filters.
        if (ObjectUtils.isNotEmpty(request.getFilledById()) && pojoList.isEmpty()) {
            pojoList.addAll(bd.getBusinessDatabase()
            .eq("engine_model_id", model.getId())
            .in("subsystem_name", subsystemSet)
            .in("parts_name", partsNameSet)
            .eq("filled_by",request.getFilledById()).eq("major_version",model.getVersionNumber())
                   .doQuery(EngineParamDetailPojo.class));
        }
        // Filler and responsible-person ids share one set, so one bulk user lookup serves both
        // roles.
        Set<String> userList = new HashSet<>();
        Set<String> parameterList = new HashSet<>();
        pojoList.forEach(item -> {
            if (ObjectUtils.isNotEmpty(item.getFilledBy())) {
                userList.add(item.getFilledBy());
            }
            if (ObjectUtils.isNotEmpty(item.getResponsiblePersonId())) {
                userList.add(item.getResponsiblePersonId());
            }
            parameterList.add(item.getParameterId());
        });
        //获取填报人和负责人用户的所有信息
        List<XdapUsers> users = xdapDeptUsersService.selectUserByIds(userList);
        // Collectors.toMap throws IllegalStateException if the user service returns two users with
        // the same id.
        Map<String, XdapUsers> usersMap = users.stream().collect(Collectors.toMap(XdapUsers::getId, user -> user));
        //获取对应的参数名称信息
        List<ParameterPojo> parameterPojos = bd.getBusinessDatabase().in("id", parameterList).doQuery(ParameterPojo.class);
        // Maps parameter ids to parameter rows to look up units. As above, duplicate ids would
        // make toMap throw.
        Map<String, ParameterPojo> parameterPojoMap = parameterPojos.stream().collect(Collectors.toMap(ParameterPojo::getId, parameterPojo -> parameterPojo));
        for (EngineParamDetailPojo detail : pojoList) {
            EngineParamDetailDTO engineParamDetailDTO = new EngineParamDetailDTO();
            BeanUtils.copyProperties(detail, engineParamDetailDTO);
            // Assignment fields are cleared first, so the DTO reflects only what the lookups below
            // find. The flags stay 0 unless an id is present.
            engineParamDetailDTO.setFilledBy(null);
            engineParamDetailDTO.setFiller(null);
            engineParamDetailDTO.setResPerson(null);
            engineParamDetailDTO.setResPersonId(null);
            engineParamDetailDTO.setIsDistributedFilled(0);
            engineParamDetailDTO.setIsDistributedRes(0);
            if (ObjectUtils.isNotEmpty(detail.getFilledBy())) {
                XdapUsers filler = usersMap.get(detail.getFilledBy());
                engineParamDetailDTO.setFiller(filler);
                // filledBy is rewritten to hold the user's username, not the id. An id with no
                // matching user yields "" while the flag is still set to 1.
                engineParamDetailDTO.setFilledBy(ObjectUtils.isEmpty(filler) ? "" : filler.getUsername());
                engineParamDetailDTO.setIsDistributedFilled(1);
            }
            if (ObjectUtils.isNotEmpty(detail.getResponsiblePersonId())) {
                XdapUsers responsiblePerson = usersMap.get(detail.getResponsiblePersonId());
                engineParamDetailDTO.setResPerson(responsiblePerson);
                // resPersonId likewise ends up holding the username, or "" when the id has no
                // matching user.
                engineParamDetailDTO.setResPersonId(ObjectUtils.isEmpty(responsiblePerson) ? "" : responsiblePerson.getUsername());
                engineParamDetailDTO.setIsDistributedRes(1);
            }
            // The unit is null when the detail has no parameterId, "" when the parameter row is
            // missing, and the parameter's unit otherwise.
            engineParamDetailDTO.setUnit(null);
            if (ObjectUtils.isNotEmpty(detail.getParameterId())) {
                ParameterPojo parameter = parameterPojoMap.get(detail.getParameterId());
                engineParamDetailDTO.setUnit(ObjectUtils.isEmpty(parameter) ? "" : parameter.getUnit());
            }
            // 设置 id 字段
            engineParamDetailDTO.setId(detail.getId());
            engineParamDetailDTO.setApprovalId(detail.getApprovalId());
            engineParamDetailDTOS.add(engineParamDetailDTO);
        }
        // Sorts by subsystem and then parameter name under Chinese collation, before grouping into
        // a LinkedHashMap. Keys thus follow collation order and each list stays sorted.
        List<EngineParamDetailDTO> detailDTOList = engineParamDetailDTOS.stream()
                .sorted(Comparator.comparing(
                        EngineParamDetailDTO::getSubsystemName,
                        Collator.getInstance(Locale.CHINA)
                ).thenComparing(
                        EngineParamDetailDTO::getParameterName,
                        Collator.getInstance(Locale.CHINA)
                ))
                .collect(Collectors.toList());
        //分组成子系统-List<参数>
        return detailDTOList.stream().collect(Collectors.groupingBy(EngineParamDetailDTO::getSubsystemName,
                LinkedHashMap::new, // 保持插入顺序
                Collectors.toList()));
    }


    /**
     * @Description 修改参数信息-方法
     * @param engineParamDetailPojos
     * @param currentUserId
     * @return void
     */
    @Override
    public void updateParamValue(List<EngineParamDetailPojo> engineParamDetailPojos, String currentUserId) {
        // Only the request ids are used to load the stored rows; request fields other than id,
        // operation and value are ignored.
        List<String> detailIds = engineParamDetailPojos.stream().map(EngineParamDetailPojo::getId).collect(Collectors.toList());
        List<EngineParamDetailPojo> details = bd.getBusinessDatabase().in("id", detailIds).doQuery(EngineParamDetailPojo.class);
        // If any selected row is under approval, the whole batch is rejected before a single row
        // is written.
        EngineParamDetailPojo unEditParam = bd.getBusinessDatabase().in("id", detailIds).
                eq("version_status",ParamValueVersionEnum.UNDER.getCode()).
                doQueryFirst(EngineParamDetailPojo.class);
        if (ObjectUtils.isNotEmpty(unEditParam)) {
            throw new CommonException("您修改参数中有正在审批中的,请在审批通过后再修改");
        }
        // Maps id to stored row, so the update branch writes to the id of the row that exists in
        // the database.
        Map<String, EngineParamDetailPojo> detailMap = details.stream().collect(Collectors.toMap(EngineParamDetailPojo::getId, pojo -> pojo));
        for (EngineParamDetailPojo requestDetail : engineParamDetailPojos) {
            EngineParamDetailPojo detail = detailMap.get(requestDetail.getId());
            // operation is compared with the string form of the enum constant. Values matching
            // neither UPDATE nor DELETE are skipped silently.
            if (requestDetail.getOperation().equals(String.valueOf(ParamOperationEnum.UPDATE))) {
                // The new value goes into minor_version, leaving the current value in place. The
                // row becomes a DRAFT marked UPDATE, with the editor and edit time recorded.
                bd.getBusinessDatabase()
                        .update("minor_version", requestDetail.getParameterValue())
                        .update("version_status", ParamValueVersionEnum.DRAFT.getCode())
                        .update("operation", String.valueOf(ParamOperationEnum.UPDATE))
                        .update("last_updated_by", currentUserId)
                        .update("last_update_date", new Date())
                        .eq("id", detail.getId())
                        .doUpdate(EngineParamDetailPojo.class);
            } else if (requestDetail.getOperation().equals(String.valueOf(ParamOperationEnum.DELETE))) {
                // Deletion is soft: is_delete becomes "1" and the row turns into a DRAFT marked
                // DELETE, waiting for approval like an edit.
                bd.getBusinessDatabase().update("is_delete", "1")
                        .update("version_status", ParamValueVersionEnum.DRAFT.getCode())
                        .update("operation", String.valueOf(ParamOperationEnum.DELETE))
                        .update("last_updated_by", currentUserId)
                        .update("last_update_date", new Date())
                        .eq("id", requestDetail.getId()).doUpdate(EngineParamDetailPojo.class);
            }
        }
    }

    /**
     * @param engineParamDetailPojos
     * @param userID
     * @Description 更新参数表中填报人
     */
    @Override
    public void updateToInsertFiledBy(List<EngineParamDetailPojo> engineParamDetailPojos, String userID) {
        //查询该型号下当前负责人的任务分解待办
        String engineModelId = engineParamDetailPojos.get(0).getEngineModelId();
        // The model id comes from the first item, so the list must be non-empty and all items are
        // taken to share one model. The assigner must own a live "任务分解" to-do for that model, or
        // the call aborts before any write.
        TodoTaskPojo todoTaskPojo = bd.getBusinessDatabase().eq("owner_id", userID)
                .eq("model_id", engineModelId).eq("data_type", "任务分解").eq("is_delete", 0).doQueryFirst(TodoTaskPojo.class);
        if (todoTaskPojo == null) {
            throw new CommonException("没有分解任务,请刷新重试");
        }
        // The model row provides the name, id and version for every task written below. The
        // assigner's user record provides createdBy.
        DataEntryEngineModelPojo modelPojo = dataEntryEngineModelService.selectBymodelId(engineModelId);
        XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(userID);
        List<TodoTaskPojo> todoTaskPojos = new ArrayList<>();
        for (EngineParamDetailPojo engineParamDetailPojo : engineParamDetailPojos) {
            // Each listed row is marked as distributed and assigned to its requested filler, one
            // update per row.
            bd.getBusinessDatabase().update("is_distributed_filled", 1).update("filled_by", engineParamDetailPojo.getFilledBy()).eq("id", engineParamDetailPojo.getId()).doUpdate(EngineParamDetailPojo.class);
        }
        // A Set, so a filler named on several rows gets at most one new task.
        Set<String> filledBys = engineParamDetailPojos.stream().map(EngineParamDetailPojo::getFilledBy).collect(Collectors.toSet());
        for (String filledBy : filledBys) {
            //查询当前负责人下是否已经生成填写人任务
            List<TodoTaskPojo> filledTodos = bd.getBusinessDatabase().eq("model_id", modelPojo.getId()).
                    eq("data_type", CurrentNodeEnum.REPAIR.getDesc())
                    .eq("is_delete", 0)
                    .eq("owner_id", filledBy)
                    .eq("process_title", modelPojo.getModelName() + "-" + "填写参数任务")
                    .doQuery(TodoTaskPojo.class);
            // A filler who already has an undeleted fill task with this model's title is skipped,
            // so repeating an assignment does not create duplicate to-dos.
            if (!filledTodos.isEmpty()) {
                continue;
            }
            TodoTaskPojo todoTask = new TodoTaskPojo();
            // 属性赋值
            todoTask.setCreatedById(userID);
            // A random UUID becomes the document number of the new task.
            todoTask.setDocumentNo(UUID.randomUUID().toString());
            todoTask.setProcessTitle(modelPojo.getModelName() + "-" + "填写参数任务");
            todoTask.setCurrentNode("待维护");
            todoTask.setStatusCode(null);
            todoTask.setModelName(modelPojo.getModelName());
            todoTask.setModelId(modelPojo.getId());
            // The filler's task inherits the creation date of the assigner's split to-do rather
            // than using the current time.
            todoTask.setCreationDate(todoTaskPojo.getCreationDate());
            todoTask.setDataType(CurrentNodeEnum.REPAIR.getDesc());
            todoTask.setVersionNumber(modelPojo.getVersionNumber());
            todoTask.setOwnerId(filledBy);
            // The current processor is stored as a one-element JSON array, for example ["u1"].
            todoTask.setCurrentProcessor(JSON.toJSONString(Collections.singletonList(filledBy)));
            todoTask.setIsDelete(0);
            todoTask.setCreatedBy(ObjectUtils.isNotEmpty(xdapUsers) ? xdapUsers.getUsername() : "");
            // 将对象添加到列表
            todoTaskPojos.add(todoTask);

        }
        // A single batch insert covers all new filler tasks; it is skipped when every filler
        // already had one.
        if (!todoTaskPojos.isEmpty()) {
            bd.getBusinessDatabase().doBatchInsert(todoTaskPojos);
        }

        //更新分发任务的待办任务
        //查询负责人下待分解的任务（更新待办任务）
        List<EngineParamDetailPojo> toBeDistributedParams = bd.getBusinessDatabase()
                .eq("engine_model_id", engineModelId)
                .eq("major_version", modelPojo.getVersionNumber())
                .eq("responsible_person_id", userID)
                .eq("is_distributed_filled", 0)
                .doQuery(EngineParamDetailPojo.class);
        // Once none of this assigner's rows in the current version is left undistributed, the
        // assigner's split to-do is soft-deleted, since nothing remains to distribute.
        if (ObjectUtils.isEmpty(toBeDistributedParams)) {
            //更新待办任务，直接删除
            bd.getBusinessDatabase()
                    .eq("model_id", modelPojo.getId())
                    .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                    .eq("owner_id", userID)
                    .update("is_delete", 1).doUpdate(TodoTaskPojo.class);
        }
        //已发起任务：不存在则新建，存在则更新状态
        InitiatedTaskPojo initiatedTask = bd.getBusinessDatabase()
                .eq("model_id", modelPojo.getId())
                .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                .eq("created_by_id", userID)
                .eq("process_title", modelPojo.getModelName() + "-" + "分发参数填写人任务")
                .doQueryFirst(InitiatedTaskPojo.class);
        // "已分解" when nothing is left to distribute, "待分解" otherwise. The same status is used for
        // both the initiated and the completed task records.
        String disStatus = ObjectUtils.isEmpty(toBeDistributedParams) ? "已分解" : "待分解";
        // The initiated-task record is found by model, type, creator and title. It is created on
        // the first assignment and refreshed on later ones.
        if (ObjectUtils.isEmpty(initiatedTask)) {
            InitiatedTaskPojo initiatedTaskPojo = new InitiatedTaskPojo();
            initiatedTaskPojo.setCreatedById(userID);
            initiatedTaskPojo.setDocumentNo(UUID.randomUUID().toString());
            initiatedTaskPojo.setProcessTitle(modelPojo.getModelName() + "-" + "分发参数填写人任务");
            initiatedTaskPojo.setCurrentNode(disStatus);
            // Null once everything is distributed. Otherwise a JSON array of the fillers named in
            // this call only, for example ["u1","u2"].
            initiatedTaskPojo.setCurrentProcessor(ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(filledBys));
            initiatedTaskPojo.setStatusCode(null);
            initiatedTaskPojo.setModelName(ObjectUtils.isNotEmpty(modelPojo) ? modelPojo.getModelName() : "");
            initiatedTaskPojo.setModelId(modelPojo.getId());
            // Unlike the filler to-dos, this record is stamped with the current time.
            initiatedTaskPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            initiatedTaskPojo.setDataType(CurrentNodeEnum.JOBSPLIT.getDesc());
            initiatedTaskPojo.setVersionNumber(ObjectUtils.isNotEmpty(modelPojo) ? modelPojo.getVersionNumber() : 0);
            initiatedTaskPojo.setIsDelete(0);
            initiatedTaskPojo.setCreatedBy(ObjectUtils.isNotEmpty(xdapUsers) ? xdapUsers.getUsername() : "");
            bd.getBusinessDatabase().doInsert(initiatedTaskPojo);
        } else {
            // Only the status and processor change on repeat calls; the title, document number and
            // creation date stay as first written.
            bd.getBusinessDatabase().eq("id", initiatedTask.getId()).update("current_node", disStatus)
                    .update("current_processor", ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(filledBys))
                    .doUpdate(InitiatedTaskPojo.class);
        }

        //已办任务
        //已办中当前机型下是否有分解任务
        CompletedTaskPojo completedTask = bd.getBusinessDatabase()
                .eq("model_id", modelPojo.getId())
                .eq("data_type", CurrentNodeEnum.JOBSPLIT.getDesc())
                .eq("created_by_id", userID)
                .eq("process_title", modelPojo.getModelName() + "-" + "分发参数填写人任务")
                .doQueryFirst(CompletedTaskPojo.class);
        // The completed-task record is kept in step in the same way, with the assigner also set as
        // its owner.
        if (ObjectUtils.isEmpty(completedTask)) {
            CompletedTaskPojo completedTaskPojo = new CompletedTaskPojo();
            completedTaskPojo.setCreatedById(userID);
            completedTaskPojo.setDocumentNo(UUID.randomUUID().toString());
            completedTaskPojo.setProcessTitle(modelPojo.getModelName() + "-" + "分发参数填写人任务");
            completedTaskPojo.setCurrentNode(disStatus);
            completedTaskPojo.setCurrentProcessor(ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(filledBys));
            completedTaskPojo.setStatusCode(null);
            completedTaskPojo.setModelName(ObjectUtils.isNotEmpty(modelPojo) ? modelPojo.getModelName() : "");
            completedTaskPojo.setModelId(modelPojo.getId());
            completedTaskPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
            completedTaskPojo.setDataType(CurrentNodeEnum.JOBSPLIT.getDesc());
            completedTaskPojo.setVersionNumber(ObjectUtils.isNotEmpty(modelPojo) ? modelPojo.getVersionNumber() : 0);
            completedTaskPojo.setOwnerId(userID);
            completedTaskPojo.setIsDelete(0);
            completedTaskPojo.setCreatedBy(ObjectUtils.isNotEmpty(xdapUsers) ? xdapUsers.getUsername() : "");
            bd.getBusinessDatabase().doInsert(completedTaskPojo);
        } else {
            // Refreshes the status and processor of the existing completed-task record.
            bd.getBusinessDatabase().eq("id", completedTask.getId()).update("current_node", disStatus)
                    .update("current_processor", ObjectUtils.isEmpty(toBeDistributedParams) ? null : JSON.toJSONString(filledBys))
                    .doUpdate(CompletedTaskPojo.class);
        }

    }

    /**
     * 查询所有已发布模板关联的参数
     *
     * @return List<ParameterPojo>
     */
    @Override
    public List<ParameterPojo> selectAllByNewVersion() {
        // Gathers parameters from every COMPLETE template, including older versions of the same
        // template name.
        List<TemplatePojo> templates = bd.getBusinessDatabase()
                .eq("status", "COMPLETE").doQuery(TemplatePojo.class);
        if (ObjectUtils.isEmpty(templates)) {
            throw new CommonException("未找到未找到已发布的参数模板");
        }
        // Template ids are used to look up their parameter links in the link table.
        List<String> templateIds = templates.stream().map(TemplatePojo::getId).collect(Collectors.toList());

        List<TemplateAndParameterPojo> templateAndParameters = bd.getBusinessDatabase()
                .in("template_id", templateIds).doQuery(TemplateAndParameterPojo.class);
        // A parameter linked to several templates appears several times here. The IN query still
        // matches each parameter row by its id.
        List<String> pIds = templateAndParameters.stream().map(TemplateAndParameterPojo::getParameterId).collect(Collectors.toList());
        // Returns the parameter rows themselves, not the link rows.
        return bd.getBusinessDatabase()
                .in("id", pIds).doQuery(ParameterPojo.class);
    }

    @Override
    public List<ParameterPojo> selectAllAndTcByNewVersion() {
        // Same as selectAllByNewVersion, except that only one template per name survives.
        List<TemplatePojo> templates = bd.getBusinessDatabase()
                .eq("status", "COMPLETE").doQuery(TemplatePojo.class);
        if (ObjectUtils.isEmpty(templates)) {
            throw new CommonException("未找到未找到已发布的参数模板");
        }
        // 同名模板只保留最高版本
        Map<String, TemplatePojo> latestTemplateMap = templates.stream()
                .collect(Collectors.toMap(
                        TemplatePojo::getTemplateName,
                        Function.identity(),
                        BinaryOperator.maxBy(Comparator.comparingInt(TemplatePojo::getVersion))
                ));
        // latestTemplateMap keeps, for each template name, the template with the largest
        // getVersion. Templates A v1 and A v3 keep v3. On equal versions, maxBy keeps the earlier
        // one.
        List<String> templateIds = latestTemplateMap.values().stream().map(TemplatePojo::getId).collect(Collectors.toList());
        List<TemplateAndParameterPojo> templateAndParameters = bd.getBusinessDatabase()
                .in("template_id", templateIds).doQuery(TemplateAndParameterPojo.class);
        List<String> pIds = templateAndParameters.stream().map(TemplateAndParameterPojo::getParameterId).collect(Collectors.toList());
        return bd.getBusinessDatabase()
                .in("id", pIds).doQuery(ParameterPojo.class);
    }

    /**
     * @param modelId
     * @Description 根据型号ID查询符合最新的参数
     */
    @Override
    public List<EngineParamDetailPojo> selectByModelNewVersion(String modelId) {
        // An empty id short-circuits to an empty list without touching the database.
        if (ObjectUtils.isEmpty(modelId)) {
            return Collections.emptyList();
        }
        // All versions are loaded first and narrowed in memory afterwards.
        List<EngineParamDetailPojo> engineParamDetailPojos = bd.getBusinessDatabase().eq("engine_model_id", modelId).
                doQuery(EngineParamDetailPojo.class);
        //查询当前机型最新的版本号
        DataEntryEngineModelPojo dataEntryEngineModelPojo = dataEntryEngineModelService.selectBymodelId(modelId);
        if (ObjectUtils.isEmpty(dataEntryEngineModelPojo)) {
            throw new CommonException("机型不存在");
        }
        // Objects.equals lets rows with a null major version compare without error; they are kept
        // only if the model's version is also null.
        return engineParamDetailPojos.stream().filter(x -> Objects.equals(x.getMajorVersion(), dataEntryEngineModelPojo.getVersionNumber())).collect(Collectors.toList());
    }

    /**
     * @param resId
     * @Description 根据责任人查询发动机
     */
    @Override
    public List<EngineParamDetailPojo> selectByResId(String resId) {
        // An empty id returns an empty list at once.
        if (ObjectUtils.isEmpty(resId)) {
            return Collections.emptyList();
        }
        List<EngineParamDetailPojo> engineParamDetailPojos = bd.getBusinessDatabase().eq("responsible_person_id", resId).
                doQuery(EngineParamDetailPojo.class);
        // No rows only logs a warning and returns an empty list.
        if (ObjectUtils.isEmpty(engineParamDetailPojos)) {
            log.warn("该责任人无待办参数");
            return Collections.emptyList();
        }
        //取最新版本的
        EngineParamDetailPojo engineParamDetailPojoMaxVersion = engineParamDetailPojos.stream()
                .sorted(Comparator.comparing(EngineParamDetailPojo::getMajorVersion).reversed())
                .collect(Collectors.toList())
                .get(0);
        // Sorting descending and taking the first row gives the highest major version across this
        // person's rows, whatever the model. Versions 1, 3, 2 give 3, and only rows of version 3
        // are returned.
        return engineParamDetailPojos.stream().filter(x -> Objects.equals(x.getMajorVersion(), engineParamDetailPojoMaxVersion.getMajorVersion())).collect(Collectors.toList());
    }

    /**
     * @param id
     * @Description 根据ID查询参数
     */
    @Override
    public EngineParamDetailPojo selectById(String id) {
        // An id lookup that returns the first row if there is one.
        List<EngineParamDetailPojo> engineParamDetailPojos = bd.getBusinessDatabase().eq("id", id).
                doQuery(EngineParamDetailPojo.class);
        if (ObjectUtils.isNotEmpty(engineParamDetailPojos)) {
            return engineParamDetailPojos.get(0);
        }
        // Returns null, not an exception, when no row has that id.
        return null;
    }

    /**
     * @param modelId
     * @Description 根据型号查询当前所有版本号
     */
    @Override
    public List<Integer> selectVersionList(String modelId) {
        // An empty model id returns an empty list without querying.
        if (ObjectUtils.isNotEmpty(modelId)) {
            List<EngineParamDetailPojo> detailPojos = bd.getBusinessDatabase()
                    .eq("engine_model_id", modelId).doQuery(EngineParamDetailPojo.class);
            // Distinct major versions in the order rows came back. The list is not sorted and can
            // include null.
            return detailPojos.stream().map(EngineParamDetailPojo::getMajorVersion).distinct().collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @param subSystem 子系统
     * @param dept      部门
     * @param type      负责人级别
     * @Description 根据子系统、部门、负责类型查询所有具体的负责人
     */
    @Override
    public List<XdapUsers> selectPersonoByType(String subSystem, String dept, Integer type) {
        List<XdapUsers> xdapUsersPojos = new ArrayList<>();
        //查询当前子系统下，部门下属的主任、副主任
        List<ResponsiblePersonPojo> personPojos = responsiblePerService.selectBysubSystemDept(subSystem, dept);
        if (ObjectUtils.isEmpty(personPojos)) {
            throw new CommonException("该子系统和部门没有查找到相关人子系统:" + subSystem + ",部门:" + dept);
        }
        try {
            // Objects.equals keeps only people whose level matches type; a null type matches only
            // null levels.
            List<String> userIds = personPojos.stream().filter(x -> Objects.equals(x.getPersonLevel(), type)).map(ResponsiblePersonPojo::getUserId).collect(Collectors.toList());
            for (String id : userIds) {
                // One user lookup per matching id, with results in the same order as the ids.
                xdapUsersPojos.add(xdapDeptUsersService.selectUserByID(id));
            }
            return xdapUsersPojos;
        } catch (Exception e) {
            // Any failure in the lookups is replaced by a generic CommonException, and its cause
            // is dropped.
            throw new CommonException("根据TYPE查询异常");
        }
    }

    private void setupResponse(HttpServletResponse response, String fileName) throws IOException {
        // The MIME type for .xlsx workbooks, so clients treat the body as a spreadsheet download.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // URLEncoder encodes spaces as '+'. Swapping '+' for %20 keeps spaces in the saved name,
        // so "a b" becomes a+b and then a%20b. A literal plus in the name is already encoded as
        // %2B, so it is not affected.
        String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        // The filename* form carries the UTF-8 percent-encoded name, so Chinese characters survive
        // in the downloaded file name; ".xlsx" is appended after encoding.
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");

    }

    /**
     * 根据用户权限筛选参数
     *
     * @param list
     * @param userId
     * @return List<ParameterPojo>
     */
    @Override
    public List<ParameterPojo> selectParamByUserPermission(List<ParameterPojo> list, String userId) {
        //如果是管理员直接返回
        if (userId != null && !userId.isEmpty()) {
            // One lookup gives both the admin flags and the permission paths used below.
            List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);
            for (MenuParamView menuParamView : menuParamViews) {
                // Any admin view returns the input list itself, unfiltered.
                if (menuParamView.getIsAdmin() != null && menuParamView.getIsAdmin() == 1) {
                    return list;
                }
            }
            // Duplicate paths from several views collapse in the Set.
            Set<String> permissionPaths = menuParamViews.stream().map(MenuParamView::getPermissionPath).collect(Collectors.toSet());
            // Unlike the per-model filter, a parameter passes if it matches a permission under
            // either of the two data-category roots listed here.
            return list.stream()
                    .filter(pojo -> modelRoleService.matchesAnyPermission(
                            pojo, modelRoleService.buildPermissionIndex(permissionPaths),
                            Arrays.asList("玉柴发动机数据", "竞品发动机数据")
                    ))
                    .collect(Collectors.toList());
        }
        // A null or empty userId skips filtering and returns the input list unchanged.
        return list;
    }

    /**
     * 根据人筛出机型参数
     *
     * @param list
     * @param userId
     * @return List<EngineParamDetailPojo>
     */
    @Override
    public List<EngineParamDetailPojo> selectModelParamByUserPermission(List<EngineParamDetailPojo> list, String userId) {
        //如果是管理员直接返回
        if (userId != null && !userId.isEmpty()) {
            // Same rules as selectParamByUserPermission, applied to detail rows instead of
            // parameter definitions.
            List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);
            for (MenuParamView menuParamView : menuParamViews) {
                if (menuParamView.getIsAdmin() != null && menuParamView.getIsAdmin() == 1) {
                    // An admin view returns the input list unfiltered.
                    return list;
                }
            }
            // Permission paths are collected into a set, so duplicates from several menu views
            // collapse.
            Set<String> permissionPaths = menuParamViews.stream().map(MenuParamView::getPermissionPath).collect(Collectors.toSet());
            // A row passes if any of the user's paths matches it under either of the two roots.
            return list.stream()
                    .filter(pojo -> modelRoleService.matchesAnyPermission(
                            pojo, modelRoleService.buildPermissionIndex(permissionPaths),
                            Arrays.asList("玉柴发动机数据", "竞品发动机数据")
                    ))
                    .collect(Collectors.toList());
        }
        // A null or empty userId returns the list unchanged.
        return list;
    }

    /**
     * @param engineDeptUpdateDTO
     * @Description 记录批量修改的部门信息
     */
    @Override
    @Transactional
    public void updateDept(EngineDeptUpdateDTO engineDeptUpdateDTO) {
        // An empty item list is rejected before the model is looked up.
        if (engineDeptUpdateDTO.getList().isEmpty()) {
            throw new CommonException("部门信息不能为空");
        }
        // Department changes are allowed only while the model is undistributed or fully complete.
        // A model in any other distribute status, or a missing model, is rejected.
        DataEntryEngineModelPojo model = bd.getBusinessDatabase().eq("id", engineDeptUpdateDTO.getModelId()).
                in("distribute_status", DistributeStatusEnum.UNDISTRIBUTED.getCode(),
                        DistributeStatusEnum.COMPLETE.getCode()).
                doQueryFirst(DataEntryEngineModelPojo.class);
        if (model == null) {
            throw new CommonException("机型不存在或已分发");
        }
        //判断当前是否存在正在审批的数据
        List<EngineParamDetailPojo> paramsInApproval = bd.getBusinessDatabase()
                .eq("engine_model_id", model.getId())
                .eq("major_version", model.getVersionNumber())
                .eq("version_status", ParamValueVersionEnum.UNDER.getCode())
                .doQuery(EngineParamDetailPojo.class);
        // Any row of the current version under approval blocks the whole change, so no department
        // is rewritten while an approval is open.
        if (!paramsInApproval.isEmpty()) {
            throw new CommonException("当前版本机型有参数正在审批中，请等待审批完成");
        }
        // Items with a null or empty department are dropped, and the rest are grouped by
        // department. Items (p1,D1), (p2,D1), (p3,D2) give D1→[p1,p2] and D2→[p3].
        Map<String, List<String>> deptMap = engineDeptUpdateDTO.getList()
                .stream()
                .filter(item -> item.getDepartment() != null && !item.getDepartment().isEmpty())
                .collect(Collectors.groupingBy(
                        EngineDeptUpdateItem::getDepartment,
                        Collectors.mapping(EngineDeptUpdateItem::getParamId, Collectors.toList())
                ));
        // 按 department 分组更新
        for (Map.Entry<String, List<String>> entry : deptMap.entrySet()) {
            String department = entry.getKey();
            List<String> paramIds = entry.getValue();
            // One update per department, matched by row id only, whatever the version.
            // @Transactional lets a runtime failure in a later update roll back the earlier ones.
            bd.getBusinessDatabase()
                    .update("department", department)
                    .in("id", paramIds)
                    .doUpdate(EngineParamDetailPojo.class);
        }
    }
}
