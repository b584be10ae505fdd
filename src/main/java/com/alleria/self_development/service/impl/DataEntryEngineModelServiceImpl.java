/*
 * Manages engine model records and the parameter detail rows tied to each model, on two sides
 * chosen by the ycOrOth value: own-brand models and competitor (竞品) models. Creating a model, by
 * form or by Excel import, writes the model row and then one draft detail row per current
 * parameter, stamped with the model's major version. synchronizeParams later rebuilds those detail
 * rows under a raised version from the parameters of completed templates, and marks the model's
 * tasks deleted. Most reads skip soft-deleted rows through is_delete, and the paged search first
 * checks that the caller may view the requested side.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.DataEntryEngineModelExcel;
import com.alleria.self_development.controller.request.DataEntryEngineModelPageRequest;
import com.alleria.self_development.domain.dto.DataEntryEngineModelDto;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.enums.AuthorizationClassEnum;
import com.alleria.self_development.domain.enums.DistributeStatusEnum;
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
import com.alleria.self_development.listener.EngineModelListener;
import com.alleria.self_development.service.AuthService;
import com.alleria.self_development.service.DataEntryEngineModelService;
import com.alleria.self_development.service.EngineParamDetailService;
import com.alleria.self_development.service.ModelRoleService;
import com.alleria.self_development.service.ResponsiblePerService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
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
 * <p>
 * 发动机机型 服务实现类
 * </p>
 *
 */
@Service
@Slf4j
public class DataEntryEngineModelServiceImpl implements DataEntryEngineModelService {

    /**
     * Checks view permission for each side before a paged search.
     */
    @Resource
    private AuthService authService;

    /**
     * Source of query builders: getBusinessDatabase serves the model, parameter, template and task
     * tables, and getSystemDatabase serves user records.
     */
    @Resource
    private BusinessDatabase bd;
    /**
     * Resolves department and person names into responsible-person ids for search filtering.
     */
    @Resource
    private ResponsiblePerService responsiblePerService;

    /**
     * Finds users by person name when only a person is given in a search.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * Supplies the newest-version parameter list for new models, and is handed to the import
     * listener.
     */
    @Resource
    private EngineParamDetailService engineParamDetailService;

    /**
     * Supplies the caller's menu permissions for the version list.
     */
    @Resource
    private ModelRoleService modelRoleService;

    /**
     * Major version given to every model created through insert; nothing in this class changes it,
     * so new models and their detail rows start at 1.
     */
    private Integer versionNumber=1;
    /**
     * Timestamp pattern appended to the export file name; its space and colons are percent-encoded
     * in setupResponse.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns every model that is not soft-deleted, from both sides, with no paging.
     */
    @Override
    public List<DataEntryEngineModelPojo> selectAll() {
        return bd.getBusinessDatabase().eq("is_delete",0).doQuery(DataEntryEngineModelPojo.class);
    }



    /**
     * Pages the models of one side, newest first, filtered by text fields, distribution status and
     * responsible persons. A non-null request must name a side the caller may view, or the method
     * throws before querying. Department and person names are first resolved to responsible-person
     * ids, and a name that resolves to nothing throws rather than giving an empty page.
     */
    @Override
    public PageResultDTO<DataEntryEngineModelDto> selectByConditionPage(DataEntryEngineModelPageRequest request) {
        // Defaults that apply only when the request is null.
        int page = 1;
        int size = 10;
        List<String> resPerIds = new ArrayList<>();
        List<DataEntryEngineModelDto> dataEntryEngineModelDtos = new ArrayList<>();
        PageResultDTO<DataEntryEngineModelDto> pageResultDTO = new PageResultDTO<>();
        if (!Objects.isNull(request)) {
            if (Objects.equals(request.getYcOrOth(), "玉柴")){
                // The permission path is the side value placed before the shared engine-view path,
                // so each side is authorised on its own.
                authService.checkUserHasPermission(request.getLoginUserId(),"玉柴"+ AuthorizationClassEnum.ENGINE_VIEW.getPermissionPath());
            }else if(Objects.equals(request.getYcOrOth(), "竞品")){
                authService.checkUserHasPermission(request.getLoginUserId(),"竞品"+ AuthorizationClassEnum.ENGINE_VIEW.getPermissionPath());
            }else {
                // Any other side value is rejected, including a null one inside a non-null
                // request.
                throw new CommonException("无效的查询条件");
            }
            page = request.getPage();
            size = request.getSize();
            String department = request.getDepartment();
            String resPerson = request.getResPerson();
            //如果部门名字和负责人名字都不为空，基于部门名字和负责人名字查
            if (ObjectUtils.isNotEmpty(department) && ObjectUtils.isNotEmpty(resPerson)) {
                // Both names given: one responsible person must match, and only that id filters
                // the page.
                ResponsiblePersonPojo responsiblePersonPojo = responsiblePerService.selectByDepAndPer(department, resPerson);
                if (ObjectUtils.isEmpty(responsiblePersonPojo))
                    throw new CommonException("没有找到该责任人");
                resPerIds.add(responsiblePersonPojo.getId());
            } else {
                //如果部分不为空，负责人为空，基于部门名字查
                if (ObjectUtils.isNotEmpty(department) && ObjectUtils.isEmpty(resPerson)) {
                    // Department only: every responsible person of that department qualifies, and
                    // a department with none throws.
                    List<String> responsiblePersonIds = responsiblePerService.selectByDepName(department).stream().map(ResponsiblePersonPojo::getId).collect(Collectors.toList());
                    if (ObjectUtils.isEmpty(responsiblePersonIds))
                        throw new CommonException("没有找到该部门下责任人");
                    resPerIds.addAll(responsiblePersonIds);
                } else {
                    //如果部门为空，负比人不为空，基于负责人查
                    if (ObjectUtils.isEmpty(department) && ObjectUtils.isNotEmpty(resPerson)) {
                        // Person only: the name maps to users, the users map to responsible
                        // persons, and all their ids qualify. When neither name is given,
                        // resPerIds stays empty.
                        List<XdapUsers> userByName = xdapDeptUsersService.selectUserByPersonName(resPerson);
                        List<String> responsiblePersonIds = responsiblePerService.selectByUserId(userByName).stream().map(ResponsiblePersonPojo::getId).collect(Collectors.toList());
                        if (ObjectUtils.isEmpty(responsiblePersonIds))
                            throw new CommonException("没有找到该责任人");
                        resPerIds.addAll(responsiblePersonIds);
                    }
                }
            }
        } else {
            // A null request becomes an empty one so the getters below can be called; page stays 1
            // and size stays 10.
            request = new DataEntryEngineModelPageRequest();
            log.warn("注意：传入参数为空默认无条件首页十条");
        }
        log.info("查找到的责任人：{}", resPerIds);
        // The request carries the status description, which is mapped to the stored code; an
        // unknown or missing description gives a null status.
        DistributeStatusEnum byDesc = DistributeStatusEnum.getByDesc(request.getDistributeStatus());
        Integer status = byDesc!=null?byDesc.getCode():null;
        PageQueryResult<DataEntryEngineModelPojo> pageQueryResult = bd.getBusinessDatabase()
                .eq("yc_or_oth", request.getYcOrOth())
                .eq("is_delete", 0)
                .like("model_name", request.getModelName())
                .like("product_number", request.getProductNumber())
                .like("plate", request.getPlate())
                .like("platform", request.getPlatform())
                .like("series", request.getSeries())
                .like("market_segment", request.getMarketSegment())
                .like("project_name", request.getProjectName())
                .like("project_number", request.getProjectNumber())
                .like("brand", request.getBrand())
                .in("responsible_person_id", resPerIds)
                .eq("distribute_status",status)
                .orderBy("creation_date","desc")
                .doPageQuery(page, size, DataEntryEngineModelPojo.class);
        // Each row is copied to a DTO whose distribution status is turned back from a code into
        // its description, or into null for an unknown code.
        for (DataEntryEngineModelPojo modelPojo : pageQueryResult.getResult()) {
            DataEntryEngineModelDto dataEntryEngineModelDto = new DataEntryEngineModelDto();
            BeanUtils.copyProperties(modelPojo, dataEntryEngineModelDto);
            dataEntryEngineModelDto.setId(modelPojo.getId());
            DistributeStatusEnum distributeStatus = DistributeStatusEnum.getByCode(modelPojo.getDistributeStatus());
            dataEntryEngineModelDto.setDistributeStatus(distributeStatus!=null?distributeStatus.getDesc():null);
            dataEntryEngineModelDtos.add(dataEntryEngineModelDto);
        }
        // Sorts the page in memory by creation date, newest first, the same order the query asked
        // for.
        dataEntryEngineModelDtos.sort(Comparator.comparing(DataEntryEngineModelDto::getCreationDate).reversed());
        pageResultDTO.setList(dataEntryEngineModelDtos);
        // The total comes from the query, so it counts all matching rows, not just this page.
        pageResultDTO.setTotalCount(pageQueryResult.getCount());
        return pageResultDTO;
    }


    /**
     * Imports models from the first sheet of the uploaded workbook. The uploader must exist in the
     * system user table. EngineModelListener handles the rows and receives the side and the
     * uploader.
     */
    @Override
    public void excelImport(MultipartFile file, String userId,String ycOrOth) {
        if (ObjectUtils.isEmpty(userId)) throw new ExcelImportException("执行上传操作的用户查不到,无法上传");
        List<XdapUsers> users = bd.getSystemDatabase().eq("id", userId).doQuery(XdapUsers.class);
        if (ObjectUtils.isEmpty(users)) throw new ExcelImportException("执行上传操作的用户查不到,无法上传");
        XdapUsers xdapUsersPojo = users.get(0);
        try {
            EasyExcel.read(file.getInputStream(),
                    DataEntryEngineModelExcel.class,
                    new EngineModelListener(bd, engineParamDetailService,ycOrOth,xdapUsersPojo)
            ).sheet().doRead();
        } catch (IOException e) {
            // A failure to open the upload stream is reported as a general error.
            log.error("读取文件异常");
            throw new CommonException("读取文件异常");
        } catch (RuntimeException e) {
            // Any runtime failure raised while reading, including one from the listener, is
            // rethrown as an import error that keeps its message.
            throw new ExcelImportException(e.getMessage());
        }
    }

    /**
     * Creates one model and its draft parameter rows in one transaction, so a failure while
     * writing the detail rows also undoes the model row. Always returns 0.
     */
    @Override
    @Transactional
    public int insert(DataEntryEngineModelPageRequest request, String userId) {
        // This list sets both parameter_num and the detail rows written below.
        List<ParameterPojo> parameters = engineParamDetailService.selectAllByNewVersion();
        DataEntryEngineModelPojo modelPojo = new DataEntryEngineModelPojo();
        // Copies matching request fields into the model, skipping "status".
        BeanUtils.copyProperties(request, modelPojo,"status");
        //新增型号之前先检查型号是否已经存在
        List<DataEntryEngineModelPojo> modelPojos = bd.getBusinessDatabase().eq("product_number", request.getProductNumber())
                .eq("is_delete",0).doQuery(DataEntryEngineModelPojo.class);
        // The product number must be unique among models that are not soft-deleted, so deleted
        // models do not block its reuse.
        if (!ObjectUtils.isEmpty(modelPojos)) throw new ExcelImportException("请检查该型号是否已经存在");
        List<XdapUsers> users = bd.getSystemDatabase().eq("id", userId).doQuery(XdapUsers.class);
        if (ObjectUtils.isEmpty(users)) throw new ExcelImportException("执行上传操作的用户查不到,无法上传");
        XdapUsers xdapUsersPojo = users.get(0);
        // Status arrives as a description and is stored as its code; an unknown description stores
        // null.
        DistributeStatusEnum byDesc = DistributeStatusEnum.getByDesc(request.getDistributeStatus());
        modelPojo.setDistributeStatus(byDesc!=null?byDesc.getCode():null);
        // Example: with 120 newest-version parameters the model starts with parameter_num 120 and
        // maintained_parameter_num 0.
        modelPojo.setParameterNum(parameters.size());
        modelPojo.setMaintainedParameterNum(0);
        modelPojo.setVersionNumber(versionNumber);
        modelPojo.setIsDelete(0);
        modelPojo.setCreatedBy(userId);
        modelPojo.setLastUpdatedBy("");
        modelPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
        modelPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        // The id is generated here so the detail rows below can reference it without reading the
        // model back.
        modelPojo.setId(UUID.randomUUID().toString());
        bd.getBusinessDatabase().doInsert(modelPojo);
        //保存机型的参数明细
        saveDataParamDetail(modelPojo, parameters, versionNumber, xdapUsersPojo);
        return 0;
    }


    /**
     * Builds one draft detail row per parameter for the given model and version, and writes them
     * in one batch insert. Own-brand models keep each parameter's source. Any other side value is
     * treated as competitor, and every such row is recorded as manual entry. createdBy is null
     * when no user is passed.
     */
    public void saveDataParamDetail(DataEntryEngineModelPojo modelPojo, List<ParameterPojo> parameters, Integer newVersionNum, XdapUsers xdapUsersPojo) {
        List<EngineParamDetailPojo> engineParamDetailPojos = new ArrayList<>();
        if (Objects.equals(modelPojo.getYcOrOth(),"玉柴")){
            for (ParameterPojo parameter : parameters) {
                EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
                engineParamDetailPojo.setEngineModelId(modelPojo.getId());
                engineParamDetailPojo.setParameterId(parameter.getId());
                engineParamDetailPojo.setSubsystemName(parameter.getSubsystemName());
                engineParamDetailPojo.setParameterType(parameter.getParameterType());
                engineParamDetailPojo.setPartsName(parameter.getPartsName());
                engineParamDetailPojo.setParameterName(parameter.getParameterName());
                engineParamDetailPojo.setDepartment(parameter.getDepartment());
                engineParamDetailPojo.setParameterSource(parameter.getParameterSource());
                engineParamDetailPojo.setMajorVersion(newVersionNum);
                engineParamDetailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
                engineParamDetailPojo.setCreatedBy(ObjectUtils.isNotEmpty(xdapUsersPojo) ? xdapUsersPojo.getId() : null);
                engineParamDetailPojo.setLastUpdatedBy("");
                engineParamDetailPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
                engineParamDetailPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
                // Both distribution flags are 0 for manually entered parameters and 2 for any
                // other source; a parameter from any other source gets 2 and 2.
                engineParamDetailPojo.setIsDistributedRes(Objects.equals(parameter.getParameterSource(),"数据平台手工录入")?0:2);
                engineParamDetailPojo.setIsDistributedFilled(Objects.equals(parameter.getParameterSource(),"数据平台手工录入")?0:2);
                engineParamDetailPojos.add(engineParamDetailPojo);
            }
        }else {
            for (ParameterPojo parameter : parameters) {
                EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
                engineParamDetailPojo.setEngineModelId(modelPojo.getId());
                engineParamDetailPojo.setParameterId(parameter.getId());
                engineParamDetailPojo.setSubsystemName(parameter.getSubsystemName());
                engineParamDetailPojo.setParameterType(parameter.getParameterType());
                engineParamDetailPojo.setPartsName(parameter.getPartsName());
                engineParamDetailPojo.setParameterName(parameter.getParameterName());
                engineParamDetailPojo.setDepartment(parameter.getDepartment());
                // Competitor rows always carry the manual-entry source, so both flags are 0;
                // isSameParams relies on this by not comparing source on this side.
                engineParamDetailPojo.setParameterSource("数据平台手工录入");
                engineParamDetailPojo.setMajorVersion(newVersionNum);
                engineParamDetailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
                engineParamDetailPojo.setCreatedBy(ObjectUtils.isNotEmpty(xdapUsersPojo) ? xdapUsersPojo.getId() : null);
                engineParamDetailPojo.setLastUpdatedBy("");
                engineParamDetailPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
                engineParamDetailPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
                engineParamDetailPojo.setIsDistributedRes(0);
                engineParamDetailPojo.setIsDistributedFilled(0);
                engineParamDetailPojos.add(engineParamDetailPojo);
            }
        }
        bd.getBusinessDatabase().doBatchInsert(engineParamDetailPojos);
    }

    /**
     * Streams an import template to the HTTP response: one sheet holding only the header row from
     * DataEntryEngineModelExcel, with a grey bold header and columns sized to their content. Any
     * failure, including I/O, becomes a general export error.
     */
    @Override
    public void excelExport(HttpServletResponse response) {
        try (ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream()).build()) {
            // Content type and file name are set here, before the writer writes any bytes; the
            // workbook is flushed when the try block closes the writer.
            setupResponse(response, "机型导入模板"+  formatter.format(LocalDateTime.now()));
            // 创建主模板类列表
            List<DataEntryEngineModelExcel> dataEntryEngineModelExcel = new ArrayList<>();
            // 创建表头样式
            WriteCellStyle headWriteCellStyle = new WriteCellStyle();
            // 设置表头背景色
            headWriteCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            // 设置表头字体
            WriteFont headWriteFont = new WriteFont();
            headWriteFont.setFontHeightInPoints((short) 12);
            headWriteFont.setBold(true);
            headWriteCellStyle.setWriteFont(headWriteFont);
            // 设置内容样式
            HorizontalCellStyleStrategy horizontalCellStyleStrategy =
                new HorizontalCellStyleStrategy(headWriteCellStyle, new WriteCellStyle());
            // 写入第一个 sheet
            WriteSheet sheet = EasyExcel.writerSheet()
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(horizontalCellStyleStrategy)
                .head(DataEntryEngineModelExcel.class)
                .build();
            // The list is empty, so only the header row is written.
            excelWriter.write(dataEntryEngineModelExcel, sheet);
        } catch (Exception e) {
            throw new CommonException("导出Excel文件异常");
        }
    }

    /**
     * Looks up a model by id, soft-deleted ones included, because is_delete is not filtered.
     * Returns null, after logging, when the id is empty or no row matches.
     */
    @Override
    public DataEntryEngineModelPojo selectBymodelId(String modelId) {
        if (ObjectUtils.isNotEmpty(modelId)) {
            List<DataEntryEngineModelPojo> modelPojos = bd.getBusinessDatabase().eq("id", modelId).doQuery(DataEntryEngineModelPojo.class);
            if (ObjectUtils.isNotEmpty(modelPojos)){
                return modelPojos.get(0);
            }
        }
        log.error("该发动机不存在");
        return null;
    }

    /**
     * Lists models for the version page from the named view, keeping only the sides the user may
     * see. All visible rows come back in one list, and the total is their count.
     */
    @Override
    public PageResultDTO<DataEntryEngineModelDto> selectVersionByConditionPage(String userId) {
        List<MenuParamView> menuParamViews = modelRoleService.selectPersByUser(userId);
        boolean ycFlag = false, othFlag = false;
        for (MenuParamView item : menuParamViews) {
            // An admin entry grants both sides and ends the scan.
            if(item.getIsAdmin() != null && item.getIsAdmin() == 1) {
                ycFlag = othFlag = true;
                break;
            } else if(item.getPermissionPath().startsWith("竞品发动机数据") && !item.getPermissionPath().equals("竞品发动机数据审批流程")) {
                othFlag = true;
            } else if (item.getPermissionPath().startsWith("玉柴发动机数据")&& !item.getPermissionPath().equals("玉柴发动机数据审批流程")) {
                ycFlag = true;
            } else if (ycFlag && othFlag) break;
        }
        List<DataEntryEngineModelDto> list = bd.getBusinessDatabase().viewQueryMode(true).view("selectVersionByConditionPage").doQuery(DataEntryEngineModelDto.class);
        PageResultDTO<DataEntryEngineModelDto> pageResultDTO = new PageResultDTO<>();
        // Copies are needed because the lambda below can capture only effectively final locals.
        boolean finalYcFlag = ycFlag;
        boolean finalOthFlag = othFlag;
        List<DataEntryEngineModelDto> visibleModels = list.stream().filter(x -> {
            if (finalYcFlag && Objects.equals(x.getYcOrOth(), "玉柴")) return true;
            return finalOthFlag && Objects.equals(x.getYcOrOth(), "竞品");
        }).collect(Collectors.toList());
        pageResultDTO.setList(visibleModels);
        pageResultDTO.setTotalCount(visibleModels.size());
        return pageResultDTO;
    }

    /**
     * Soft-deletes a model by setting is_delete to 1, leaving its detail rows alone. Only a model
     * with no status or with the undistributed status may be deleted.
     */
    @Override
    public void delete(String modelId) {
        DataEntryEngineModelPojo model = bd.getBusinessDatabase()
            .eq("id", modelId)
            .doQueryFirst(DataEntryEngineModelPojo.class);
        if(ObjectUtils.isEmpty(model)){
            throw new CommonException("机型不存在");
        }
        // A null status counts as undistributed.
        if(model.getDistributeStatus() != null && !Objects.equals(model.getDistributeStatus(), DistributeStatusEnum.UNDISTRIBUTED.getCode())){
            throw new CommonException("机型已分发，无法删除");
        }
        bd.getBusinessDatabase()
            .eq("id", modelId)
            .update("is_delete", 1)
            .doUpdate(DataEntryEngineModelPojo.class);
    }


    /**
     * Builds a fresh draft detail row for a parameter the model has no row for yet. The major
     * version is read from the model, so callers must raise the model's version first, as
     * synchronizeParams does. The responsible person and filler stay empty, and no id is set.
     */
    private static EngineParamDetailPojo getEngineParamDetailPojo(ParameterPojo parameter, DataEntryEngineModelPojo model, String userId) {
        EngineParamDetailPojo detailPojo = new EngineParamDetailPojo();
        detailPojo.setEngineModelId(model.getId());
        detailPojo.setSubsystemName(parameter.getSubsystemName());
        detailPojo.setDepartment(parameter.getDepartment());
        detailPojo.setPartsName(parameter.getPartsName());
        detailPojo.setParameterId(parameter.getId());
        detailPojo.setParameterName(parameter.getParameterName());
        detailPojo.setParameterSource(parameter.getParameterSource());
        detailPojo.setParameterType(parameter.getParameterType());
        // Same source rule as saveDataParamDetail: manual entry gives 0 for both flags, and any
        // other source gives 2.
        detailPojo.setIsDistributedFilled("数据平台手工录入".equals(parameter.getParameterSource())?0:2);
        detailPojo.setIsDistributedRes("数据平台手工录入".equals(parameter.getParameterSource())?0:2);
        detailPojo.setResponsiblePersonId(null);
        detailPojo.setFilledBy(null);
        detailPojo.setMajorVersion(model.getVersionNumber());
        detailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
        detailPojo.setCreatedBy(userId);
        detailPojo.setCreationDate(new Date());
        return detailPojo;
    }

    @Override
    @Transactional
    public Integer synchronizeParams(String modelId, String userId) {
        // Only undistributed or completed models can be synchronised; a model in any other status
        // is reported as missing or already distributed.
        DataEntryEngineModelPojo model = bd.getBusinessDatabase()
            .eq("id", modelId)
            .in("distribute_status", DistributeStatusEnum.UNDISTRIBUTED.getCode(), DistributeStatusEnum.COMPLETE.getCode())
            .doQueryFirst(DataEntryEngineModelPojo.class);
        if(model == null){
            throw new CommonException("机型不存在或已分发");
        }
        // Templates are limited to status COMPLETE, and their linked parameters form the new
        // parameter set; each step that finds nothing throws.
        List<TemplatePojo> templates = bd.getBusinessDatabase()
            .eq("status", "COMPLETE")
            .doQuery(TemplatePojo.class);
        if(templates.isEmpty()){
            throw new CommonException("没有找到完成状态的模板");
        }
        List<String> templateIds = templates.stream().map(TemplatePojo::getId).collect(Collectors.toList());
        List<TemplateAndParameterPojo> templateAndParameters = bd.getBusinessDatabase()
            .in("template_id", templateIds)
            .doQuery(TemplateAndParameterPojo.class);
        if(templateAndParameters.isEmpty()){
            throw new CommonException("没有找到模板对应的参数");
        }
        List<String> parameterIds = templateAndParameters.stream().map(TemplateAndParameterPojo::getParameterId).collect(Collectors.toList());
        List<ParameterPojo> parameters = bd.getBusinessDatabase()
            .in("id", parameterIds)
            .doQuery(ParameterPojo.class);
        if(parameters.isEmpty()){
            throw new CommonException("没有找到参数");
        }
        // Any row of the current version still under approval blocks the rebuild.
        List<EngineParamDetailPojo> paramsInApproval = bd.getBusinessDatabase().eq("engine_model_id", modelId).eq("major_version", model.getVersionNumber()).eq("version_status", ParamValueVersionEnum.UNDER.getCode())
            .doQuery(EngineParamDetailPojo.class);
        if(!paramsInApproval.isEmpty()){
            throw new CommonException("当前版本机型有参数正在审批中，请等待审批完成");
        }
        List<EngineParamDetailPojo> modelParams = bd.getBusinessDatabase()
            .eq("engine_model_id", model.getId())
            .eq("major_version", model.getVersionNumber())
            .doQuery(EngineParamDetailPojo.class);
        List<String> modelParamIds = modelParams.stream().map(EngineParamDetailPojo::getParameterId).collect(Collectors.toList());
        // Keyed by parameter id; if the current version has two rows for one parameter, the first
        // is kept.
        Map<String, EngineParamDetailPojo> modelParamMap = modelParams.stream()
            .collect(Collectors.toMap(EngineParamDetailPojo::getParameterId, pojo -> pojo, (existing, replacement) -> existing));
        // Nothing changes when the counts match and every template parameter has an equal row.
        // Example: 80 rows and 80 parameters with one renamed parameter still lead to a new
        // version.
        if(modelParams.size() == parameters.size() && isSameParams(modelParams, parameters, model)){
           throw new CommonException("当前版本机型参数已同步最新模板参数");
        }
        // 插入不在机型参数中的参数，更新在机型参数中的参数
        List<EngineParamDetailPojo> toInsertParams = new ArrayList<>();
        // Raised before the rows are built, because both branches and getEngineParamDetailPojo
        // stamp rows with the model's version. Example: version 3 gives rows with major_version 4
        // and returns 4.
        model.setVersionNumber(model.getVersionNumber()+1);

        if (Objects.equals(model.getYcOrOth(),"玉柴")){
            parameters.forEach(parameter -> {
                if(modelParamIds.contains(parameter.getId())){
                    // An existing row is reused as the base of its new-version row. Fields not
                    // reset here carry over from the old row, while descriptive fields, flags,
                    // responsible person and filler are refreshed.
                    EngineParamDetailPojo detailPojo = modelParamMap.get(parameter.getId());
                    // Clearing the id lets the row go into the batch insert as a new record
                    // instead of keeping the old row's id.
                    detailPojo.setId(null);
                    detailPojo.setSubsystemName(parameter.getSubsystemName());
                    detailPojo.setDepartment(parameter.getDepartment());
                    detailPojo.setPartsName(parameter.getPartsName());
                    detailPojo.setParameterName(parameter.getParameterName());
                    detailPojo.setParameterSource(parameter.getParameterSource());
                    detailPojo.setParameterType(parameter.getParameterType());
                    detailPojo.setIsDistributedFilled("数据平台手工录入".equals(parameter.getParameterSource())?0:2);
                    detailPojo.setIsDistributedRes("数据平台手工录入".equals(parameter.getParameterSource())?0:2);
                    detailPojo.setResponsiblePersonId(null);
                    detailPojo.setFilledBy(null);
                    detailPojo.setMajorVersion(model.getVersionNumber());
                    detailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
                    toInsertParams.add(detailPojo);
                }else{
                    // A parameter the model has no row for gets a fresh row. A current row whose
                    // parameter is in no completed template gets no row in the new version.
                    toInsertParams.add(getEngineParamDetailPojo(parameter, model, userId));
                }
            });
        }else {
            parameters.forEach(parameter -> {
                if(modelParamIds.contains(parameter.getId())){
                    EngineParamDetailPojo detailPojo = modelParamMap.get(parameter.getId());
                    detailPojo.setId(null);
                    detailPojo.setSubsystemName(parameter.getSubsystemName());
                    detailPojo.setDepartment(parameter.getDepartment());
                    detailPojo.setPartsName(parameter.getPartsName());
                    detailPojo.setParameterName(parameter.getParameterName());
                    // The competitor side forces the manual-entry source and zero flags, as on
                    // creation.
                    detailPojo.setParameterSource("数据平台手工录入");
                    detailPojo.setParameterType(parameter.getParameterType());
                    detailPojo.setIsDistributedFilled(0);
                    detailPojo.setIsDistributedRes(0);
                    detailPojo.setResponsiblePersonId(null);
                    detailPojo.setFilledBy(null);
                    detailPojo.setMajorVersion(model.getVersionNumber());
                    detailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
                    toInsertParams.add(detailPojo);
                }else{
                    EngineParamDetailPojo detailPojo = getEngineParamDetailPojo(parameter, model, userId);
                    detailPojo.setParameterSource("数据平台手工录入");
                    detailPojo.setIsDistributedFilled(0);
                    detailPojo.setIsDistributedRes(0);
                    toInsertParams.add(detailPojo);
                }
            });
        }
        // parameter_num follows the new parameter count; maintained_parameter_num is not changed
        // here.
        bd.getBusinessDatabase()
            .eq("id", model.getId())
            .update("version_number", model.getVersionNumber())
            .update("parameter_num", parameters.size())
            .doUpdate(DataEntryEngineModelPojo.class);
        bd.getBusinessDatabase().doBatchInsert(toInsertParams);
        bd.getBusinessDatabase().update("is_delete", 1).eq("model_id", model.getId()).doUpdate(TodoTaskPojo.class);
        bd.getBusinessDatabase().update("is_delete", 1).eq("model_id", model.getId()).doUpdate(InitiatedTaskPojo.class);
        bd.getBusinessDatabase().update("is_delete", 1).eq("model_id", model.getId()).doUpdate(CompletedTaskPojo.class);
        return model.getVersionNumber();
    }

    /**
     * True when every template parameter has a current-version row with equal descriptive fields.
     * Extra rows whose parameter is not in the list are ignored, which is why the caller also
     * compares counts.
     */
    private boolean isSameParams(List<EngineParamDetailPojo> modelParams, List<ParameterPojo> parameters,DataEntryEngineModelPojo model) {
        Map<String, EngineParamDetailPojo> modelParamMap = modelParams.stream()
                .collect(Collectors.toMap(EngineParamDetailPojo::getParameterId, pojo -> pojo, (existing, replacement) -> existing));
        return parameters.stream()
            .allMatch(parameter -> {
                EngineParamDetailPojo detailPojo = modelParamMap.get(parameter.getId());
                // Own-brand rows also compare the source. Competitor rows always store manual
                // entry, so comparing source there would never match a parameter with any other
                // source.
                if (Objects.equals(model.getYcOrOth(),"玉柴")){
                    return detailPojo != null &&
                            Objects.equals(detailPojo.getParameterName(), parameter.getParameterName()) &&
                            Objects.equals(detailPojo.getParameterSource(), parameter.getParameterSource()) &&
                            Objects.equals(detailPojo.getParameterType(), parameter.getParameterType()) &&
                            Objects.equals(detailPojo.getSubsystemName(), parameter.getSubsystemName()) &&
                            Objects.equals(detailPojo.getDepartment(), parameter.getDepartment()) &&
                            Objects.equals(detailPojo.getPartsName(), parameter.getPartsName());
                }else {
                    return detailPojo != null &&
                            Objects.equals(detailPojo.getParameterName(), parameter.getParameterName()) &&
                            Objects.equals(detailPojo.getParameterType(), parameter.getParameterType()) &&
                            Objects.equals(detailPojo.getSubsystemName(), parameter.getSubsystemName()) &&
                            Objects.equals(detailPojo.getDepartment(), parameter.getDepartment()) &&
                            Objects.equals(detailPojo.getPartsName(), parameter.getPartsName());
                }
            });
    }

    /**
     * Marks the response as an xlsx attachment with a UTF-8 file name in the filename* form, so
     * non-ASCII names survive.
     */
    private void setupResponse(HttpServletResponse response, String fileName) throws IOException {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // URLEncoder turns spaces into '+', which is replaced with %20 because the header value
        // needs percent-encoding; the space in the export timestamp is one such case.
        String encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
    }

}
