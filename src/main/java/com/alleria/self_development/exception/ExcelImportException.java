/*
 * Unchecked exception for Excel import errors, built from a message alone; its final sheet, row,
 * field and value fields start as null and no constructor sets them.
 */
package com.alleria.self_development.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ExcelImportException extends RuntimeException {
    private final String sheetName = null;
    private final Integer rowIndex = null;
    private final String fieldName = null;
    private final String originalValue = null;
    public ExcelImportException(String message) {
        super(message);
    }
}
