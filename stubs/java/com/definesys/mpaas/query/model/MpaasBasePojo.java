/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query.model;

import lombok.Data;

/** rowId mirrors the @RowID field after every read and insert; it is never persisted. */
@Data
public class MpaasBasePojo {
    private String rowId;
}
