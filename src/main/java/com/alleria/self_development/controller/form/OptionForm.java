/*
 * Unvalidated option fields; the Boolean wrapper lets templateEmpty stay null when absent.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class OptionForm {
    private String templateName;
    private Boolean templateEmpty;
    private String parameterType;
    private String partsName;
    private String parameterName;
}
