/*
 * Maps one row of the yfsjglpt_model_menu_dictionary table to an object, with Lombok's @Data
 * generating the accessors, equals, hashCode and toString.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;

import java.util.Date;

import lombok.Data;

@Data
@Table("yfsjglpt_model_menu_dictionary")
public class ModelMenuDictionaryPojo {
    /**
     * The key is declared with UUID row-id type, which is why id is a String and not a number.
     */
    @RowID(sequence = "yfsjglpt_model_menu_dictionary_s", type = RowIDType.UUID)
    private String id;
    private String parentId ;
    private String menuName;
    private String menuCode;
    private String menuDesc;
    /**
     * Primitive int, so it reads as 0 until set and can never be null.
     */
    private int isEnable ;
    private String createdBy ;
    private Date creationDate ;
    private String lastUpdatedBy ;
    private Date lastUpdateDate ;
}
