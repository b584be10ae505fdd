/* Stand-in for the platform's own exception answer, which comes after the module's handler (@Order(-2)). */
package com.alleria.platform;

import com.definesys.mpaas.common.http.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Slf4j
@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class PlatformExceptionHandler {

    @ExceptionHandler(Exception.class)
    public Response handle(Exception e) {
        log.warn("request failed", e);
        return Response.error(e.getMessage());
    }
}
