/*
 * Maps rows of the named view getModelParameterValue, which joins engine models to their parameter
 * detail values and to parameter definitions.
 */
package com.alleria.self_development.domain.view;

import com.definesys.mpaas.query.annotation.SQL;
import com.definesys.mpaas.query.annotation.SQLQuery;

import lombok.Data;

@Data
@SQLQuery(@SQL(view = "getModelParameterValue",sql = "SELECT epd.id AS \"id\", deem.id AS \"modelId\", deem.product_number AS \"productNumber\", ymp.parameter_name AS \"parameterName\", ymp.id AS \"parameterId\" ," +
        " epd.parameter_value AS \"parameterValue\", ymp.parts_name AS \"partsName\", ymp.parameter_type AS \"parameterType\", ymp.parameter_source AS \"parameterSource\", ymp.number_or_formula AS \"numberOrFormula\" ," +
        " epd.major_version FROM data_entry_engine_model deem JOIN engine_param_detail epd ON epd.engine_model_id = deem.id AND deem.version_number = epd.major_version JOIN yfsjglpt_model_parameter ymp ON ymp.id = epd.parameter_id"))
public class CalculationParameterView {
    /**
     * The detail row's id, while modelId and parameterId hold the model and definition ids.
     */
    private String id;
    private String modelId;
    private String parameterId;
    private String productNumber;
    private String parameterName;
    private String partsName;
    private String parameterType;
    private String parameterValue;
    private String parameterSource;
    private String numberOrFormula;
}
