/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query.db;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageQueryResult<T> {
    private Long count;
    private List<T> result;
}
