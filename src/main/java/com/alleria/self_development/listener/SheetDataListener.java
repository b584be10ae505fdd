/*
 * Validates template parameter rows read from a spreadsheet and passes them to the template
 * service in batches of up to 1000. Each batch is tagged with the current sheet name, the template
 * row id and the creator. invokeHead records the sheet name and clears the shared failure flag;
 * invoke checks and normalises each row and flushes a full batch; doAfterAllAnalysed flushes the
 * remainder or reports the sheet as empty. A rejected row is dropped with a message in MyResponse
 * instead of ending the read, so one bad row does not block the rest.
 */
package com.alleria.self_development.listener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.fastjson2.JSON;
import com.alleria.self_development.common.MyResponse;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.service.TemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SheetDataListener implements ReadListener<ParameterPojo> {
    private static final int BATCH_SIZE = 1000;
    private final TemplateService templateService;
    private final String templateRowId;
    private final String createBy;
    private final List<ParameterPojo> cachedDataList;
    private final List<String> subDepartments;
    /**
     * This is set in invokeHead, with a fallback in invoke in case no header callback came first.
     * It is used in every error message and is passed with each batch.
     */
    private String currentSheetName;
    // 当前sheet是否已有数据按批次处理过
    private boolean batchProcessed;
    MyResponse problems;

    public SheetDataListener(TemplateService templateService, String templateRowId, String createBy, MyResponse problems, List<String> subDepartments) {
        this.templateService = templateService;
        this.templateRowId = templateRowId;
        this.createBy = createBy;
        this.cachedDataList = new ArrayList<>(BATCH_SIZE);
        this.problems = problems;
        this.subDepartments = subDepartments;
    }
    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        currentSheetName = context.readSheetHolder().getSheetName();
        // The flag is cleared for each new sheet, while messages already in the error list are
        // kept.
        problems.setFlag(false);
        log.info("开始解析Sheet: {}", currentSheetName);
        log.info("开始解析表头行: {}", context.readRowHolder().getRowIndex());
        log.info("解析到一条头数据:{}", JSON.toJSONString(headMap));
    }
    @Override
    public void invoke(ParameterPojo data, AnalysisContext context) {
        log.info("开始解析数据行: {}", context.readRowHolder().getRowIndex());
        log.info("解析到一条数据: {}", data);
        //略过表头
        if (context.readRowHolder().getRowIndex() == 1) {
            return;
        }
        if (data == null) {
            return;
        }
        if (currentSheetName == null){
             currentSheetName = context.readSheetHolder().getSheetName();
        }
        //参数来源必须为规定值之一
        if (!"数据平台手工录入".equals(data.getParameterSource()) && !"TC分类表".equals(data.getParameterSource()) && !"公式计算".equals(data.getParameterSource())) {
            problems.setFlag(true);
            problems.getErrors().add(String.format("模板导入失败:模板'%s'的参数'%s'来源错误， %s", currentSheetName, data.getParameterName(), data.getParameterSource()));
            return;
        }
        //若参数类型为公式计算，检验是否填写公式
        if ("公式计算".equals(data.getParameterSource())) {
            if (data.getNumberOrFormula() == null) {
                problems.setFlag(true);
                problems.getErrors().add(String.format("模板导入失败:模板'%s'的参数'%s'公式不能为空", currentSheetName, data.getParameterName()));
                return;
            }
        }
        //若参数类型为数据平台手工录入，则必须选择部门且部门存在
        if ("数据平台手工录入".equals(data.getParameterSource())) {
            if (data.getDepartment() == null) {
                problems.setFlag(true);
                problems.getErrors().add(String.format("模板导入失败:模板'%s'的参数'%s'部门不能为空", currentSheetName, data.getParameterName()));
                return;
            }
        }
        // This check applies to any source that names a department; for example, a TC分类表 row
        // naming a department outside subDepartments is also rejected.
        if (data.getDepartment() != null && !subDepartments.contains(data.getDepartment())) {
            problems.setFlag(true);
            problems.getErrors().add(String.format("模板导入失败:模板'%s'的参数'%s'部门不存在", currentSheetName, data.getParameterName()));
            return;
        }
        //若填写信息不为规定值，默认为非数值
        if (data.getIsNumber() == null || !Objects.equals(data.getIsNumber(), "数值") && !Objects.equals(data.getIsNumber(), "非数值")) {
            data.setIsNumber("非数值");
        }
        // 收集数据，按批次处理
        cachedDataList.add(data);

        // 达到批次阈值时批量处理
        if (cachedDataList.size() >= BATCH_SIZE) {
            processBatch();
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // 处理剩余数据
        if (!cachedDataList.isEmpty()) {
            // With 2500 valid rows, invoke has already flushed two batches of 1000 and this call
            // sends the last 500; the empty-sheet error fires only when no row was accepted at
            // all.
            processBatch();
        }else if (!batchProcessed) {
            problems.getErrors().add("模板导入失败:模板'" + currentSheetName  + "'没有数据");
            problems.setFlag(true);
        }
        batchProcessed = false;
    }

    private void processBatch() {
        templateService.processSheetData(
                new ArrayList<>(cachedDataList), currentSheetName, templateRowId, createBy,problems);
        cachedDataList.clear();
        batchProcessed = true;
    }
}
