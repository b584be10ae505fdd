/*
 * Excel write hook that, once the header row is done, adds a row directly under it holding one
 * hint per column.
 */
package com.alleria.self_development.utils;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;

import org.apache.poi.ss.usermodel.Row;

/**
 * 在表头下一行写入每列的填写说明，数据从说明行之后开始
 */
public class DescriptionWriteUtils implements RowWriteHandler {

    private final String[] descriptions;

    public DescriptionWriteUtils(String[] descriptions) {
        this.descriptions = descriptions;
    }

    @Override
    public void afterRowDispose(RowWriteHandlerContext context) {
        if (Boolean.TRUE.equals(context.getHead())) {
            // The new row's index is the header's plus one, so with a one-row header at index 0
            // the hints land in row 1, and descriptions[i] goes into column i.
            Row row = context.getWriteSheetHolder().getSheet().createRow(context.getRow().getRowNum() + 1);
            for (int i = 0; i < descriptions.length; i++) {
                row.createCell(i).setCellValue(descriptions[i]);
            }
        }
    }
}
