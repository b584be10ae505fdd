/*
 * Turns any CommonException that escapes a REST controller or an interceptor such as
 * AuthorizationInterceptor into an error Response with its message; Order(-2) ranks this advice
 * ahead of advices with higher order values.
 */
package com.alleria.self_development.exception;

import com.definesys.mpaas.common.http.Response;

import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@Order(-2)
public class MyGlobalExceptionHandler {

    @ExceptionHandler(CommonException.class)
    public Response handleCommonException(CommonException e){
        // Data is attached only when the two-argument constructor supplied it.
        if(e.getData() != null){
            return Response.error(e.getMessage()).setData(e.getData());
        }
        return Response.error(e.getMessage());
    }

}
