/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query.annotation;

public enum RowIDType {
    UUID
}
