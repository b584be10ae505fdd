package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.ToString;

/**
 * <p>
 *  todo_task中文名：待办工作表
 * </p>
 */
@Table("todo_task")
@Data
@ToString
public class TodoTaskPojo implements Serializable {

    @RowID(sequence = "todo_task_s", type = RowIDType.UUID)
    private String id;

    /**
     * 单据编号
     */
    private String documentNo;

    /**
     * 流程标题
     */
    private String processTitle;

    /**
     * 当前节点
     */
    private String currentNode;

    /**
     * 当前处理人
     */
    private String currentProcessor;

    /**
     * 状态代码
     */
    private String statusCode;

    /**
     * 关联模型名称
     */
    private String modelName;

    /**
     * 关联模型id
     */
    private String modelId;

    /**
     * 信息种类
     */
    private String dataType;

    /*
     * 版本编号
     * */
    private Integer versionNumber;

    /**
     *操作用户id
     */
    private String ownerId;

    /*
    * 1-删除/禁用   0-启用
    * */
    private Integer isDelete;

    /**
     * 创建人id
     */
    private String createdById;

    /**
     * 创建人名字
     */
    private String createdBy;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
    private Date creationDate;

    /**
     * 最后一次更新操作人
     */
    private String lastUpdatedBy;

    /**
     * 最后一次更新时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
    private Date lastUpdateDate;


}
