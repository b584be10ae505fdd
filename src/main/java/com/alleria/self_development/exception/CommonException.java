/*
 * Unchecked exception with a message and an optional payload; MyGlobalExceptionHandler turns it
 * into an error Response.
 */
package com.alleria.self_development.exception;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class CommonException extends RuntimeException {
    private final transient Object data;
    public CommonException(String message) {
        super(message);
        // The message-only form leaves data null, so the handler sends no payload.
        data = null;
    }
    public CommonException(String message, Object data) {
        super(message);
        this.data = data;
    }
}
