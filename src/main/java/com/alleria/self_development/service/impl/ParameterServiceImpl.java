/*
 * Maintains the parameter list of a versioned template and records each change as a revision
 * entry. maintenanceParameters validates the submitted entries and builds a TemplateBenchmark from
 * three things: the requested template, the highest version with the same name, and the requested
 * template's parameters. It then checks that the template may be edited, and either reuses a draft
 * or prepares the next version. processParameters writes parameter rows per operation and collects
 * the revision records. saveAllData then rebuilds the template–parameter links and stores those
 * records. The inner steps are called through the injected self reference, so they pass through
 * the Spring proxy and its transaction annotations rather than being plain this-calls.
 */
package com.alleria.self_development.service.impl;

import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.common.MyPageResult;
import com.alleria.self_development.controller.form.ParameterForm;
import com.alleria.self_development.controller.form.ParameterPageForm;
import com.alleria.self_development.controller.form.UpdateParameterForm;
import com.alleria.self_development.domain.enums.ParameterOperationEnum;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.RevisionRecordPojo;
import com.alleria.self_development.domain.pojo.TemplateAndParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;
import com.alleria.self_development.domain.view.TemplateInfoView;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ModelRoleService;
import com.alleria.self_development.service.ParameterService;
import com.alleria.self_development.utils.FormulaValidatorUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.Data;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 参数服务实现类
 */
@Service
public class ParameterServiceImpl implements ParameterService {
    /**
     * Every query and write in this class starts a fresh chain from bd.getBusinessDatabase().
     */
    @Resource
    private BusinessDatabase bd;
    @Resource
    private ParameterService myself;
    @Resource
    private ModelRoleService modelRoleService;

    /**
     * Resolves the template from its row id and fails with a CommonException if it is missing. It
     * then runs a paged query over the selectParametersByTId view, bound to the template's id
     * rather than its row id. The name, parts name and type filters are applied with like.
     */
    @Override
    public MyPageResult<ParameterPojo> getParameterByCondition(ParameterPageForm form) {
        TemplatePojo templatePojo = bd.getBusinessDatabase().rowid("id", form.getTemplateRowId())
                .doQueryFirst(TemplatePojo.class);
        if (templatePojo == null) {
            throw new CommonException("模板未找到");
        }

        PageQueryResult<ParameterPojo> parameterPageQueryResult = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("selectParametersByTId")
                .setVar("templateId", templatePojo.getId())
                .like("parameter_name", form.getParameterName())
                .like("parts_name", form.getPartsName())
                .like("parameter_type", form.getParameterType())
                .doPageQuery(form.getPageNumber(), form.getPageSize(), ParameterPojo.class);

        // The page result carries the template's status next to the count and rows, so one call
        // returns both the parameters and whether the template is a draft.
        MyPageResult<ParameterPojo> myPageResult = new MyPageResult<>();
        myPageResult.setCount(parameterPageQueryResult.getCount());
        myPageResult.setResult(parameterPageQueryResult.getResult());
        myPageResult.setStatus(templatePojo.getStatus());
        return myPageResult;
    }

    /**
     * Runs the whole edit inside one transaction. It validates the form entries, loads the
     * benchmark, checks editability, and reuses or creates the target template. It then processes
     * the parameters, passing sameTemplate as true only when the reused draft and the requested
     * template have the same id, and saves the links and revision records. An exception at any
     * step aborts the rest.
     */
    @Override
    @Transactional
    public TemplateInfoView maintenanceParameters(UpdateParameterForm form) {
        // Only entries with a non-empty operation are checked. Entries sent without an operation
        // are treated as unchanged later, so they skip the department, parts-name and formula
        // checks.
        for (ParameterForm parameterForm : form.getParameterForms()) {

            if (parameterForm.getOperation() != null && !parameterForm.getOperation().isEmpty()) {
                // 验证 参数来源是'数据平台手工录入',部门不能为空
                if ("数据平台手工录入".equals(parameterForm.getParameterSource()) &&
                        (parameterForm.getDepartment() == null || parameterForm.getDepartment().isEmpty())) {
                    throw new CommonException(
                            String.format("参数'%s'部门不能为空", parameterForm.getParameterName()));
                }
                // A blank parts name is stored as "/". The change is made on the form object
                // itself, so the copy into ParameterPojo and the change comparison both see "/".
                if (parameterForm.getPartsName() == null || parameterForm.getPartsName().isEmpty()) {
                    parameterForm.setPartsName("/");
                }
                // 如果是'公式计算'，进行详细的公式验证
                if (Objects.equals(parameterForm.getParameterSource(),"公式计算")){
                    // The validator returns a map whose "isValid" flag is read as a Boolean and
                    // whose "errorMessage" goes into the thrown message, for example: 参数 'X'
                    // 公式格式错误: <message>.
                    Map<String, Object> validationResult = FormulaValidatorUtils
                            .validateFormulaDetailed(parameterForm.getNumberOrFormula());

                    if (!(Boolean) validationResult.get("isValid")) {
                        String errorMsg = String.format("参数 '%s' 公式格式错误: %s",
                                parameterForm.getParameterName(),
                                validationResult.get("errorMessage"));
                        throw new CommonException(errorMsg);
                    }
                }

            }
        }

        // 校验并获取基准数据
        TemplateBenchmark benchmark = myself.getTemplateBenchmark(form.getTemplateRowId());
        // 校验模板状态
        myself.validateTemplateStatus(benchmark);
        // 创建或重用新模板
        TemplatePojo newTemplatePojo = myself.createOrReuseNewTemplate(benchmark, form.getUserId());
        // 处理参数
        ParameterProcessingResult processingResult = myself.processParameters(
                form.getParameterForms(),
                benchmark.getParameters(),
                benchmark.getBaseTemplate(),
                newTemplatePojo,
                form.getUserId(),
                Objects.equals(newTemplatePojo.getId(),benchmark.getBaseTemplate().getId())
        );
        // 保存所有数据
        myself.saveAllData(benchmark.getBaseTemplate(), newTemplatePojo, processingResult);

        // Reports the template that now owns the parameters. This is the requested draft when it
        // was reused, or the newly built next version with its fresh UUID id.
        TemplateInfoView result = new TemplateInfoView();
        result.setTemplateRowId(newTemplatePojo.getRowId());
        result.setVersion(newTemplatePojo.getVersion());
        result.setTemplateId(newTemplatePojo.getId());
        return result;
    }

    /**
     * 校验模板状态
     */
    @Override
    public void validateTemplateStatus(TemplateBenchmark benchmark) {
        // Only the newest version of a template name may be edited. If versions 1, 2 and 3 exist
        // and the request names version 2, its id differs from the latest and the call fails.
        if (!Objects.equals(benchmark.getLastTemplate().getId(), benchmark.getBaseTemplate().getId())) {
            throw new CommonException("该模板不可修改，请修改最新版本");
        }

        // A template in any status other than DRAFT or COMPLETE is rejected here.
        String status = benchmark.getBaseTemplate().getStatus();
        if (!"DRAFT".equals(status) && !"COMPLETE".equals(status)) {
            throw new CommonException("该状态的模板不可修改，仅支持草稿/已发布状态");
        }

        //  在审核中的同名模板不可修改参数
        List<TemplatePojo> templates = bd.getBusinessDatabase().
                eq("template_name", benchmark.getBaseTemplate().getTemplateName())
                .orderBy("version", "asc")
                .doQuery(TemplatePojo.class);
        // Every version with the same template name is checked. One version in APPROVING blocks
        // editing of all of them.
        boolean isApproving = templates.stream().map(TemplatePojo::getStatus).collect(Collectors.toList()).contains("APPROVING");
        if (isApproving) {
            throw new CommonException("同名模板已在审核中,暂时不能修改参数");
        }
    }

    /**
     * 创建或重用新模板
     */
    @Override
    @Transactional
    public TemplatePojo createOrReuseNewTemplate(TemplateBenchmark benchmark, String userId) {
        // Decides which template receives the edits. Its identity drives the sameTemplate flag,
        // the in-place update or insert in handleUpdateOperation, and the branch taken in
        // saveAllData.
        TemplatePojo template = benchmark.getBaseTemplate();

        // 如果是草稿状态，重用当前模板
        if ("DRAFT".equals(template.getStatus())) {
            // A draft is edited in place. Returning the same object makes the later id comparisons
            // equal, so parameters are updated rather than copied.
            return template;
        }

        // 创建新版本模板
        TemplatePojo newTemplate = new TemplatePojo(
                benchmark.getLastTemplate().getTemplateName(),
                calculateNextVersion(benchmark.getLastTemplate().getVersion()),
                "DRAFT",
                Timestamp.valueOf(LocalDateTime.now()),
                null,
                userId,
                template.getOrderNum(),
                0
        );
        // The id is assigned here, but the new template row is only inserted later in saveAllData.
        // The id must exist before that, because revision records and links need it while
        // parameters are processed.
        newTemplate.setId(UUID.randomUUID().toString());
        return newTemplate;
    }

    /**
     * 获取模板基准数据
     */
    @Override
    public TemplateBenchmark getTemplateBenchmark(String templateRowId) {
        // 获取当前模板
        TemplatePojo template = bd.getBusinessDatabase()
                .rowid("id", templateRowId)
                .doQueryFirst(TemplatePojo.class);
        // A missing template raises IllegalArgumentException here, unlike the CommonException used
        // for user-facing checks.
        if (template == null) {
            throw new IllegalArgumentException("未找到对应的模板，ID: " + templateRowId);
        }

        // 获取最新版本模板
        TemplatePojo lastTemplate = bd.getBusinessDatabase()
                .eq("template_name", template.getTemplateName())
                .orderBy("version", "desc")
                .doQueryFirst(TemplatePojo.class);
        // The latest version is the first row by descending version for the same name. With
        // versions 1, 2 and 3, lastTemplate is version 3.
        if (lastTemplate == null) {
            throw new IllegalStateException("未找到模板的最新版本: " + template.getTemplateName());
        }

        // 获取相关参数
        //查询模板id对应的所有参数
        List<ParameterPojo> parameters = bd.getBusinessDatabase()
                .viewQueryMode(true)
                .view("selectParametersByTId")
                .setVar("templateId", template.getId())
                .doQuery(ParameterPojo.class);

        // The parameters belong to the requested template, not to lastTemplate.
        // validateTemplateStatus then requires the two to be the same template.
        return new TemplateBenchmark(template, lastTemplate, parameters);
    }

    /**
     * 模板基准数据容器
     */
    @Data
    public static class TemplateBenchmark {
        /**
         * 请求中的模板
         */
        private final TemplatePojo baseTemplate;
        /**
         * Highest-version template sharing the base template's name; validateTemplateStatus
         * compares its id with the base template's.
         */
        private final TemplatePojo lastTemplate;
        /**
         * Parameters currently attached to the base template, as returned by the
         * selectParametersByTId view. processParameters keys them by id.
         */
        private final List<ParameterPojo> parameters;
    }

    /**
     * 参数处理结果
     */
    @Data
    public static class ParameterProcessingResult {
        /**
         * Parameters that saveAllData links to the target template: inserted, updated, unchanged
         * and unmentioned ones, but not deleted ones.
         */
        private final List<ParameterPojo> newParameters;
        /**
         * Revision entries collected during processing; saveAllData inserts them as a single
         * batch.
         */
        private final List<RevisionRecordPojo> revisionRecords;
    }

    /**
     * 计算下一个版本号
     *
     * @return 下一个版本号
     */
    private Integer calculateNextVersion(Integer version) {
        try {
            // Adds one to the latest version, so version 3 becomes version 4.
            return version + 1;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("版本号格式错误: " + version, e);
        }
    }

    /**
     * 处理参数列表
     */
    @Override
    public ParameterProcessingResult processParameters(List<ParameterForm> parameterForms,
                                                       List<ParameterPojo> existingParameters,
                                                       TemplatePojo originalTemplate,
                                                       TemplatePojo newTemplatePojo,
                                                       String userId,
                                                       boolean sameTemplate) {
        // 将数据库查询到的参数按id建立映射
        Map<String, ParameterPojo> parameterMap = existingParameters.stream()
                .collect(Collectors.toMap(
                        ParameterPojo::getId,
                        Function.identity(),
                        (v1, v2) -> {
                            // Two existing parameters with the same id stop the whole edit. A map
                            // keyed by id cannot hold both.
                            throw new IllegalStateException("发现重复的参数ID: " + v1);
                        }
                ));
        //存储要插入到数据库的参数
        List<ParameterPojo> newParameters = new ArrayList<>();
        //存储要插入到数据库的记录
        List<RevisionRecordPojo> revisionRecords = new ArrayList<>();

        // 处理每个参数
        for (ParameterForm parameterForm : parameterForms) {
            // A null operation is replaced with an empty code before fromCode is called. The form
            // object itself is changed, not a copy.
            if (parameterForm.getOperation() == null) {
                //参数只查询时,将操作置为空,代表参数无操作
                parameterForm.setOperation("");
            }
            ParameterOperationEnum operation = ParameterOperationEnum.fromCode(parameterForm.getOperation());

            // Each handler writes parameter rows immediately, except delete. Handlers also add to
            // the shared newParameters and revisionRecords lists that saveAllData consumes.
            switch (operation) {
                case INSERT:  //新增
                    handleInsertOperation(parameterForm, newTemplatePojo, newParameters, revisionRecords, userId);
                    break;

                case UPDATE://修改
                    handleUpdateOperation(parameterForm, parameterMap, newTemplatePojo, newParameters, revisionRecords, originalTemplate, userId);
                    break;

                case DELETE://只记录删除
                    handleDeleteOperation(parameterForm, parameterMap, newTemplatePojo, revisionRecords, originalTemplate);
                    break;

                case UNCHANGED://无变化
                    handleUnchangedOperation(parameterForm, parameterMap, newParameters, sameTemplate);
                    break;

                // Any other operation value adds nothing and writes nothing.
                default:
                    break;
            }
        }

        // 处理未在表单中提及的参数
        List<ParameterPojo> unmatchedParameters = findUnmatchedParameters(parameterMap, parameterForms);
        //根据当前模板中有哪些参数没有被操作,再次创建
        if (!sameTemplate && !unmatchedParameters.isEmpty()) {
            // When edits go to a new version, existing parameters that no form entry mentioned are
            // copied. Their ids are cleared and they are batch-inserted as new rows. These are the
            // same objects held in parameterMap.
            unmatchedParameters.forEach(param -> {
                param.setId(null);
            });
            //将参数插入不同的模板
            bd.getBusinessDatabase().doBatchInsert(unmatchedParameters);
        }
        // Unmentioned parameters are kept in both cases. On the same template they are re-linked
        // unchanged when saveAllData rebuilds the links.
        newParameters.addAll(unmatchedParameters);

        return new ParameterProcessingResult(newParameters, revisionRecords);
    }

    /**
     * 处理插入操作
     */
    private void handleInsertOperation(ParameterForm form,
                                       TemplatePojo newTemplatePojo,
                                       List<ParameterPojo> newParameters,
                                       List<RevisionRecordPojo> revisionRecords,
                                       String userId) {
        // Copies every property whose name matches between the form and the pojo, then overrides
        // the creator and the id.
        ParameterPojo newParameter = new ParameterPojo();
        BeanUtils.copyProperties(form, newParameter);
        newParameter.setCreatedBy(userId);
        // Clearing the id makes the insert create a new row instead of reusing any id carried over
        // from the form.
        newParameter.setId(null);
        // The parameter number is a random integer from 0 to 99999, stored as a string.
        newParameter.setParameterNumber(String.valueOf(ThreadLocalRandom.current().nextInt(100000)));

        bd.getBusinessDatabase().doInsert(newParameter);
        newParameters.add(newParameter);

        // A new parameter has no previous template, so the original-template id in the record is
        // null.
        revisionRecords.add(new RevisionRecordPojo(
                newTemplatePojo.getTemplateName(),
                newTemplatePojo.getVersion(),
                newParameter.getParameterNumber(),
                "新增参数",
                newTemplatePojo.getId(),
                null,
                Timestamp.valueOf(LocalDateTime.now()),
                newParameter.getId(),
                newTemplatePojo.getReturnNum()
        ));
    }

    /**
     * 处理更新操作
     */
    private void handleUpdateOperation(ParameterForm form,
                                       Map<String, ParameterPojo> parameterMap,
                                       TemplatePojo newTemplatePojo,
                                       List<ParameterPojo> newParameters,
                                       List<RevisionRecordPojo> revisionRecords,
                                       TemplatePojo originalTemplate,
                                       String userId) {
        // The parameter to update must be among the base template's parameters, matched by the
        // form's parameterId. Otherwise the edit fails, and the message reports the form's
        // parameter number.
        ParameterPojo originalParameter = parameterMap.get(form.getParameterId());
        if (originalParameter == null) {
            throw new IllegalArgumentException("未找到要更新的参数，编号: " + form.getParameterNumber());
        }

        // 用表单数据创建更新后的参数对象
        ParameterPojo updatedParameter = new ParameterPojo();
        // The change text is built by comparing the stored parameter with this form copy before
        // the creator is set.
        BeanUtils.copyProperties(form, updatedParameter);
        // 比较参数，记录变更
        String paramDetail = getParameterChange(originalParameter, updatedParameter);
        updatedParameter.setCreatedBy(userId);
        // On the same template, the stored row, found by its row id, is overwritten and keeps its
        // id. On a new version, the edited values are inserted as a separate row, and the old
        // version's row is left as it was.
        if (Objects.equals(originalTemplate.getId(), newTemplatePojo.getId())) {
            updatedParameter.setId(originalParameter.getId());
            bd.getBusinessDatabase().rowid("id", originalParameter.getRowId()).doUpdate(updatedParameter);
        } else {
            bd.getBusinessDatabase().doInsert(updatedParameter);//重新创建
        }
        // The updated parameter is linked to the target template in saveAllData.
        newParameters.add(updatedParameter);

        // 记录变更
        revisionRecords.add(new RevisionRecordPojo(
                newTemplatePojo.getTemplateName(),
                newTemplatePojo.getVersion(),
                form.getParameterNumber(),
                paramDetail,
                newTemplatePojo.getId(),       //新模板的id
                originalTemplate.getId(),      //原始模板的id
                Timestamp.valueOf(LocalDateTime.now()),
                updatedParameter.getId(),
                newTemplatePojo.getReturnNum()
        ));
    }

    /**
     * Joins the change text for nine fields in a fixed order, and unchanged fields add nothing.
     * For example, a name changed from "A" to "B" with every other field the same gives "参数名: 'A'
     * 变更为 'B'\n".
     */
    private String getParameterChange(ParameterPojo originalParameter, ParameterPojo updatedParameter) {
        return handleParameterChange("参数名",
                originalParameter.getParameterName(),
                updatedParameter.getParameterName()) +
                handleParameterChange("参数类型",
                        originalParameter.getParameterType(),
                        updatedParameter.getParameterType()) +
                handleParameterChange("子系统",
                        originalParameter.getSubsystemName(),
                        updatedParameter.getSubsystemName()) +
                handleParameterChange("部件名",
                        originalParameter.getPartsName(),
                        updatedParameter.getPartsName()) +
                handleParameterChange("单位名",
                        originalParameter.getUnit(),
                        updatedParameter.getUnit()) +
                handleParameterChange("参数来源",
                        originalParameter.getParameterSource(),
                        updatedParameter.getParameterSource()) +
                handleParameterChange("公式或编号",
                        originalParameter.getNumberOrFormula(),
                        updatedParameter.getNumberOrFormula()) +
                handleParameterChange("部门名",
                        originalParameter.getDepartment(),
                        updatedParameter.getDepartment()) +
                handleParameterChange("是否为数值类型",
                        originalParameter.getIsNumber(),
                        updatedParameter.getIsNumber()
                );
    }

    /**
     * 比较方法
     *
     * @param name              自定义的name
     * @param originalParameter 数据库中存储的参数
     * @param updatedParameter  用户输入的参数
     * @return 参数变更记录
     */
    private String handleParameterChange(String name, String originalParameter, String updatedParameter) {
        // null and an empty string count as the same empty value. For example, null becoming ""
        // returns "" and records no change.
        StringBuilder detail = new StringBuilder();

        // 当两个参数都为空时，直接返回空字符串
        if ((originalParameter == null || originalParameter.isEmpty()) &&
                (updatedParameter == null || updatedParameter.isEmpty())) {
            return detail.toString();
        }

        // 使用 equals 而不是 == 来比较字符串内容
        if (!Objects.equals(originalParameter, updatedParameter)) {
            // 原始参数不为空的情况
            if (originalParameter != null && !originalParameter.isEmpty()) {
                // 更新后参数也不为空
                if (updatedParameter != null && !updatedParameter.isEmpty()) {
                    // Both values present: "单位名: 'mm' 变更为 'cm'\n".
                    detail.append(name).append(": '")
                            .append(originalParameter)
                            .append("' 变更为 '")
                            .append(updatedParameter)
                            .append("'\n");
                } else {
                    // 更新后参数为空
                    detail.append(name).append(": '")
                            .append(originalParameter)
                            .append("' 变更为 空值")
                            .append("\n");
                }
            } else {
                // 原始参数为空，更新后参数不为空
                if (updatedParameter != null && !updatedParameter.isEmpty()) {
                    // From empty to a value: "单位名: 变更为: 'cm' \n".
                    detail.append(name).append(": ")
                            .append("变更为: '")
                            .append(updatedParameter)
                            .append("' ")
                            .append("\n");
                } else {
                    // 两个参数都为空
                    detail.append(name).append(": ")
                            .append("变更为空值")
                            .append("\n");
                }
            }
        }
        return detail.toString();
    }

    /**
     * 处理删除操作
     */
    private void handleDeleteOperation(ParameterForm form,
                                       Map<String, ParameterPojo> parameterMap,
                                       TemplatePojo newTemplatePojo,
                                       List<RevisionRecordPojo> revisionRecords,
                                       TemplatePojo originalTemplate) {
        // Deletion writes no database row here and only adds a revision record. The parameter is
        // dropped because it never enters newParameters. findUnmatchedParameters also skips it,
        // since its id appears in a form entry. An id not found among the base template's
        // parameters is ignored.
        ParameterPojo deletedParameter = parameterMap.get(form.getParameterId());
        if (deletedParameter != null) {
            revisionRecords.add(new RevisionRecordPojo(
                    newTemplatePojo.getTemplateName(),
                    newTemplatePojo.getVersion(),
                    form.getParameterNumber(),
                    "删除参数",
                    newTemplatePojo.getId(),
                    originalTemplate.getId(),
                    Timestamp.valueOf(LocalDateTime.now()),
                    deletedParameter.getId(),
                    newTemplatePojo.getReturnNum()
            ));
        }
    }

    /**
     * 处理无变化参数
     *
     * @param form           参数表单中的参数数据
     * @param parameterMap   原模板中参数的映射数据
     * @param newParameters  新模板的参数列表
     * @param sameTemplate   是否沿用原模板
     */
    private void handleUnchangedOperation(ParameterForm form, Map<String, ParameterPojo> parameterMap,
                                          List<ParameterPojo> newParameters, boolean sameTemplate) {
        // An unknown id is ignored, so that parameter is neither copied nor linked.
        ParameterPojo unchangedParameter = parameterMap.get(form.getParameterId());
        if (unchangedParameter == null) {
            return;
        }
        // For a new version, the stored parameter is copied as a new row by clearing its id before
        // inserting. On the same template, the existing row is relinked as is.
        if (!sameTemplate) {
            unchangedParameter.setId(null);
            bd.getBusinessDatabase().doInsert(unchangedParameter);
        }
        newParameters.add(unchangedParameter);
    }

    /**
     * 查找未匹配的参数
     */
    public List<ParameterPojo> findUnmatchedParameters(Map<String, ParameterPojo> parameterMap,
                                                       List<ParameterForm> parameterForms) {
        // Collects the ids referenced by any form entry, whatever its operation. Entries without
        // an id, such as inserts, are left out.
        Set<String> processedIds = parameterForms.stream()
                .map(ParameterForm::getParameterId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Returns the base template's parameters that no form entry referenced, in the map's
        // iteration order.
        return parameterMap.entrySet().stream()
                .filter(entry -> !processedIds.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 保存所有数据
     */
    @Override
    @Transactional
    public void saveAllData(TemplatePojo originalTemplate,
                            TemplatePojo newTemplatePojo,
                            ParameterProcessingResult result) {
        //查找发起保存时,模板中的所有参数id
        List<String> allParameterIdForTemplate = bd.getBusinessDatabase().eq("template_id", newTemplatePojo.getId())
                .doQuery(TemplateAndParameterPojo.class).stream()
                .map(TemplateAndParameterPojo::getParameterId).collect(Collectors.toList());

        // Same template: all of its links are deleted and rebuilt from newParameters. Parameters
        // left out of that list, such as deleted ones, end up unlinked.
        if (Objects.equals(originalTemplate.getId(), newTemplatePojo.getId())) {
            // 更新现有模板
            bd.getBusinessDatabase().eq("template_id", originalTemplate.getId()).doDelete(TemplateAndParameterPojo.class);
            // 创建模板参数关联
            List<TemplateAndParameterPojo> templateAndParameters = result.getNewParameters()
                    .stream()
                    .map(param -> createTemplateAndParameter(newTemplatePojo.getId(), param.getId()))
                    .collect(Collectors.toList());

            // An empty batch insert is skipped in both branches.
            if (!templateAndParameters.isEmpty()) {
                bd.getBusinessDatabase().doBatchInsert(templateAndParameters);
            }

        } else {
            // 保存新模板
            bd.getBusinessDatabase().doInsert(newTemplatePojo);

            // 创建模板参数关联
            List<TemplateAndParameterPojo> templateAndParameters = result.getNewParameters()
                    .stream()
                    .filter(param -> !allParameterIdForTemplate.contains(param.getId()))//筛选出没有绑定模板的参数
                    .map(param -> createTemplateAndParameter(newTemplatePojo.getId(), param.getId()))
                    .collect(Collectors.toList());

            if (!templateAndParameters.isEmpty()) {
                bd.getBusinessDatabase().doBatchInsert(templateAndParameters);
            }
        }
        // 保存修订记录
        if (!result.getRevisionRecords().isEmpty()) {
            // Revision records are written last, in the order the handlers collected them.
            bd.getBusinessDatabase().doBatchInsert(result.getRevisionRecords());
        }
    }

    /**
     * 创建模板-参数关联对象
     */
    private TemplateAndParameterPojo createTemplateAndParameter(String templateId, String parameterId) {

        // Builds one link row pairing a template id with a parameter id; saveAllData maps each
        // parameter to such a row.
        TemplateAndParameterPojo templateAndParameter = new TemplateAndParameterPojo();
        templateAndParameter.setTemplateId(templateId);
        templateAndParameter.setParameterId(parameterId);
        return templateAndParameter;
    }

}
