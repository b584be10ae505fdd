/*
 * Links one template id to one parameter id as a row of the yfsjglpt_model_parameter_and_template
 * table, with Lombok supplying accessors and equals/hashCode that also compare the mpaas base
 * fields.
 */
package com.alleria.self_development.domain.pojo;

import com.definesys.mpaas.query.annotation.RowID;
import com.definesys.mpaas.query.annotation.RowIDType;
import com.definesys.mpaas.query.annotation.Table;
import com.definesys.mpaas.query.model.MpaasBasePojo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * <p>
 * 模型与版本关联关系
 * </p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@ToString
@Table(value = "yfsjglpt_model_parameter_and_template")
public class TemplateAndParameterPojo extends MpaasBasePojo {

    /**
     * Row key of UUID type tied to sequence template_and_parameter_s.
     */
    @RowID(sequence = "template_and_parameter_s", type = RowIDType.UUID)
    private String id;

    private String templateId;

    private String parameterId;

}
