/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.query.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SQL {
    String view();

    String sql();
}
