/*
 * Names three workflow node stages that carry only display text, with no code or lookup method.
 */
package com.alleria.self_development.domain.enums;

import lombok.Getter;

/**
 * 当前节点枚举
 *
 * REPAIR("数据维护")
 * JOBSPLIT("任务分解")
 * DATAAPPROVAL("数据审批")
 */
@Getter
public  enum  CurrentNodeEnum {

    REPAIR("数据维护"),
    JOBSPLIT("任务分解"),
    DATAAPPROVAL("数据审批")
    ;

    private final String desc;

    CurrentNodeEnum(String desc) {
        this.desc = desc;
    }
}
