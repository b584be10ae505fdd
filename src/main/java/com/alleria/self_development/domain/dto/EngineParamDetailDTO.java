/*
 * Carries one engine parameter record as a Lombok @Data bean, so getters, setters, equals,
 * hashCode and toString are generated from the fields below.
 */
package com.alleria.self_development.domain.dto;

import com.alleria.api.moudle.user.pojo.XdapUsers;

import lombok.Data;

/**
 * 发动机参数明细dto
 *
 */
@Data
public class EngineParamDetailDTO {


    private String id;

    private String resPersonId;

    /**
     * Holds a full user object beside resPersonId; nothing in this class keeps the two in step.
     */
    private XdapUsers resPerson;

    private String parameterId;

    private String engineModelId;

    private String subsystemName;

    private String parameterType;

    private String partsName;

    private String parameterName;

    private String parameterValue;

    private String unit;

    private String department;

    private String filledBy;

    private XdapUsers filler;

    private Integer majorVersion;

    private String minorVersion;

    private String versionStatus;

    private String approvalId;

    private Integer isDistributedFilled;

    private Integer isDistributedRes;

    private String parameterSource;

}
