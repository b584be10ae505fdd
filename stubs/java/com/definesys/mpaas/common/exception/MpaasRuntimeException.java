/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.common.exception;

public class MpaasRuntimeException extends RuntimeException {
    public MpaasRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
