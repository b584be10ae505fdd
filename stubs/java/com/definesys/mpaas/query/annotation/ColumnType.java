/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query.annotation;

/** DB: read and written; CALCULATE: read from results only; JAVA: neither read nor written. */
public enum ColumnType {
    DB, CALCULATE, JAVA
}
