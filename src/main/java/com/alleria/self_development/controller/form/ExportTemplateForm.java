/*
 * Picks a template row for export; templateEmpty is a primitive flag, so it stays false when the
 * field is omitted.
 */
package com.alleria.self_development.controller.form;

import lombok.Data;

@Data
public class ExportTemplateForm {
  private String templateRowId;
  private boolean templateEmpty;
}
