/*
 * Maps rows of data_change_comment and adds the named query selectLastedComment, which returns
 * only the newest comment for each subsystem and parameter pair among rows whose param_detail_id
 * is in the supplied #paramIds list.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;
import com.definesys.mpaas.query.annotation.Table;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * ROW_NUMBER restarts at 1 for each subsystem_name and parameter_name pair, newest creation_date
 * first, so for one pair with comments from day 1 and day 5 only the day 5 row keeps rn = 1; rows
 * with equal dates fall in no fixed order.
 */
@Data
@SQLQuery(
        @SQL(view = "selectLastedComment",
                sql = "SELECT * FROM ( " +
                        "SELECT *, ROW_NUMBER() OVER (PARTITION BY subsystem_name, parameter_name ORDER BY creation_date DESC) AS rn " +
                        "FROM data_change_comment " +
                        "WHERE param_detail_id IN (#paramIds) " +
                        ") ranked " +
                        "WHERE rn = 1 " +
                        "ORDER BY subsystem_name, parameter_name")
)
@Table("data_change_comment")
public class DataChangeCommentPojo implements Serializable {

    @RowID(sequence = "data_change_comment_s", type = RowIDType.UUID)
    private String id;
    /**
     * selectLastedComment matches this column against #paramIds.
     */
    private String paramDetailId;
    private String engineModelId;
    private String subsystemName;
    private String parameterType;
    private String partsName;
    private String parameterName;
    private String parameterValue;
    private String changeComment;
    private String unit;
    private String createdBy;
    private Date creationDate;
    private String lastUpdatedBy;
    private Date lastUpdateDate;
}
