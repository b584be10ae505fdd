/*
 * Carries a template's row id, template id and version number.
 */
package com.alleria.self_development.domain.view;

import lombok.Data;

@Data
public class TemplateInfoView {
    private String templateRowId;
    private String templateId;
    private Integer version;
}
