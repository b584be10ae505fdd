/*
 * Reads engine parameter rows from a spreadsheet through EasyExcel and writes each filled-in value
 * back to the matching parameter detail record as a draft. invoke only tags each row with its
 * sheet name and 1-based row number and buffers it. Nothing reaches the database until
 * doAfterAllAnalysed calls saveData, after the whole read finishes. The model passed to the
 * constructor fixes the engine model and major version that every lookup is scoped to, and the
 * user id is stamped as the last updater.
 */
package com.alleria.self_development.listener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.util.ListUtils;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.EngineParamDetailExcel;
import com.alleria.self_development.domain.enums.ParamOperationEnum;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class EngineParamDetailListener implements ReadListener<EngineParamDetailExcel> {
    private final BusinessDatabase bd;
    private final DataEntryEngineModelPojo modelPojo;
    /**
     * 缓存列表的初始容量
     */
    private static final int BATCH_COUNT = 1000;
    private String userId;
    /**
     * 缓存的数据
     */
    private List<EngineParamDetailExcel> cachedDataList = ListUtils.newArrayListWithExpectedSize(BATCH_COUNT);

    public EngineParamDetailListener(BusinessDatabase bd, DataEntryEngineModelPojo modelPojo,String userId) {
        this.bd = bd;
        this.modelPojo = modelPojo;
        this.userId = userId;
    }

    @Override
    public void invoke(EngineParamDetailExcel paramDetailExcel, AnalysisContext analysisContext) {
        //记录sheet名和行号，用于定位报错位置
        paramDetailExcel.setSheetName(analysisContext.readSheetHolder().getSheetName());
        // EasyExcel row indexes start at 0, so adding 1 gives the row number a user sees; for
        // example, index 4 is reported as row 5.
        paramDetailExcel.setRowIndex(analysisContext.readRowHolder().getRowIndex() + 1);
        cachedDataList.add(paramDetailExcel);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // 所有数据解析完成后统一保存
        saveData();
        // Replacing the list drops the saved rows, so calling saveData again afterwards would find
        // nothing to process.
        cachedDataList = new ArrayList<>();
        log.info("所有数据解析完成！");
    }

    /**
     * 将缓存中的参数值更新为草稿版本
     */
    public void saveData() {
        log.info("开始处理 处理数据条数{}", cachedDataList.size());
        //根据id，和工程参数界面的列表值一致
        for (EngineParamDetailExcel paramDetailExcel: cachedDataList) {
            // Rows with a blank value are skipped, so the stored record keeps its current value.
            if (ObjectUtils.isEmpty(paramDetailExcel.getParameterValue())) {
                continue;
            }
            List<EngineParamDetailPojo> detailPojos = bd.getBusinessDatabase().eq("id", paramDetailExcel.getId())
                    .eq("engine_model_id", modelPojo.getId())
                    .eq("major_version", modelPojo.getVersionNumber())
                    .doQuery(EngineParamDetailPojo.class);
            // A row whose id has no match under this model and major version is ignored without a
            // message; when there are matches, only the first one is updated.
            if (ObjectUtils.isNotEmpty(detailPojos)) {
                //暂时为草稿版本
                bd.getBusinessDatabase().update("minor_version", paramDetailExcel.getParameterValue())
                  .update("version_status",ParamValueVersionEnum.DRAFT.getCode())
                  .update("last_updated_by",userId)
                  .update("operation",String.valueOf(ParamOperationEnum.UPDATE))
                  .rowid("id", detailPojos.get(0).getId())
                  .doUpdate(EngineParamDetailPojo.class);
            }
        }
    }
}
