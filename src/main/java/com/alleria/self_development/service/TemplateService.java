/*
 * Declares template management: paged search, file import, insert, update, delete, export of one
 * or several templates to a servlet response, and reads of one template or of all its versions.
 * Import is split into two stages. importTemplate takes the uploaded file, a template row id and a
 * user id and returns a MyResponse. processSheetData takes already parsed ParameterPojo rows with the
 * sheet name, template row id, creator and a MyResponse, so one response object can be passed
 * through both stages.
 */
package com.alleria.self_development.service;

import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.controller.form.ExportTemplateForm;
import com.alleria.self_development.controller.form.InsertTemplateForm;
import com.alleria.self_development.controller.form.TemplatePageForm;
import com.alleria.self_development.controller.form.TemplateRowIdForm;
import com.alleria.self_development.controller.form.UpdateTemplateForm;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.pojo.TemplatePojo;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import org.springframework.web.multipart.MultipartFile;

public interface TemplateService {


    /**
     * 模板分页查询
     * @param templatePageForm 关键词
     * @return 模板列表
     */
    PageQueryResult<TemplatePojo> getTemplateByCondition(TemplatePageForm templatePageForm);

    /**
     * 导入模版配置
     * @param file
     * @param templateRowId
     * @return
     */
    MyResponse importTemplate(MultipartFile file, String templateRowId,String userId);

    /**
     * 处理sheet数据
     */
    void processSheetData(List<ParameterPojo> dataList, String sheetName,
                          String templateRowId, String createBy, MyResponse problems);


    /**
     * 新增模版
     * @param insertTemplateForm 新增模版表单
     */
    void insertTemplate(InsertTemplateForm insertTemplateForm);

    /**
     * 更新模版
     * @param updateTemplateForm 新增模版表单
     */
    void updateTemplate(UpdateTemplateForm updateTemplateForm);

    /**
     * 导出指定模板为Excel文件
     *
     * @param exportTemplateForm 包含要导出的模板ID的表单对象
     * @param response HTTP响应对象，用于将生成的Excel文件发送回客户端
     */
    void exportTemplate(ExportTemplateForm exportTemplateForm ,HttpServletResponse response);

    /**
     * 导出多个模板为Excel文件
     * @param response HTTP响应对象，用于将生成的Excel文件发送回客户端
     */
    void exportMultipleTemplates(HttpServletResponse response);

    /**
     * 查看模板所有版本
     * @param templateRowIdForm 模板id
     * @return 模板实体
     */
    List<TemplatePojo> getTemplateVersion(TemplateRowIdForm templateRowIdForm);

    /**
     * 查看模板配置
     * @param templateId 模板Id
     * @return 模板配置信息
     */
    TemplatePojo getTemplateById(@NotBlank String templateId);

    /**
     * 删除模板
     * @param templateId 模板id
     */
    void deleteTemplate(@NotBlank String templateId);
}
