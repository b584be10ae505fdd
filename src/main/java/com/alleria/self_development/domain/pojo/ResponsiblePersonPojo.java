/*
 * Maps one responsible-person row and doubles as an Excel row model. Because unannotated fields
 * are ignored and the id, level, part and time fields are excluded, only department, subsystem,
 * name and employee number become columns 0 to 3. The getResponsibleAndName query returns every
 * row of one person level, ordered by department and then subsystem. getFieldDescriptions supplies
 * one fill-in hint for each exported column.
 */
package com.alleria.self_development.domain.pojo;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.definesys.mpaas.query.annotation.Column;
import com.definesys.mpaas.query.annotation.ColumnType;
import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 部门责任人（personLevel 1）与填写人（personLevel 2）
 */
@SQLQuery({
        @SQL(view = "getResponsibleAndName", sql = "SELECT rp.* FROM yfsjglpt_model_responsible_person rp " +
                "WHERE rp.person_level = #level ORDER BY rp.department, rp.subsystem")
})
@Table("yfsjglpt_model_responsible_person")
@Data
@NoArgsConstructor
@ExcelIgnoreUnannotated
@EqualsAndHashCode(callSuper = true)
public class ResponsiblePersonPojo extends MpaasBasePojo {

    @ExcelIgnore
    @RowID(sequence = "responsible_person_s", type = RowIDType.UUID)
    private String id;

    @ColumnWidth(20)
    @ExcelProperty(value = "部门", index = 0)
    private String department;

    @ExcelIgnore
    private String departmentId;

    @ExcelIgnore
    private String userId;

    @ColumnWidth(20)
    @ExcelProperty(value = "子系统", index = 1)
    private String subsystem;

    /**
     * 1 责任人，2 填写人
     */
    @ExcelIgnore
    private Integer personLevel;

    @ExcelIgnore
    private String partsName;

    @ExcelIgnore
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp creationDate;

    @ColumnWidth(15)
    @ExcelProperty(value = "姓名", index = 2)
    @Column(type = ColumnType.JAVA)
    private String username;

    @ColumnWidth(15)
    @ExcelProperty(value = "工号", index = 3)
    @Column(type = ColumnType.JAVA)
    private String userAccount;

    // The order must follow the ExcelProperty indexes 0 to 3, because DescriptionWriteUtils writes
    // entry i into cell i of the row under the header; a new exported column needs its hint at the
    // same position.
    public static String[] getFieldDescriptions() {
        return new String[]{
                "必填，研发总院的部门，如‘研发部’", // department
                "必填", // subsystem
                "必填", // username
                "必填，用户工号" // userAccount
        };
    }
}
