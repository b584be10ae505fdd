/*
 * Carries the filter fields and page/size values for listing engine reviews; Lombok's @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.alleria.self_development.controller.request;

import com.alibaba.excel.annotation.ExcelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class EngineReviewListRequest implements Serializable {
    private String processTopic;
    /**
     * EasyExcel maps this field to the column header named here.
     */
    @ExcelProperty(value = "本品或竞品")
    private String ycOrOth;
    private String modelId;
    private String modelName;
    private Integer statusCode;
    private String subsystemName;
    private String applicant;
    private String statusDescription;
    private String approverPersons;
    private Date creationDate;
    /**
     * Boxed Integers, so page and size may arrive as null.
     */
    private Integer page;
    private Integer size;
    private String userID;
}
