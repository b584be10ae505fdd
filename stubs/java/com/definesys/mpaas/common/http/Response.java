/* Stand-in for the platform's query layer (com.definesys.mpaas), written from this module's callers. */
package com.definesys.mpaas.common.http;

import lombok.Getter;

@Getter
public class Response {
    private String code;
    private String message;
    private Object data;

    public static Response ok() {
        Response response = new Response();
        response.code = "ok";
        return response;
    }

    public static Response error(String message) {
        Response response = new Response();
        response.code = "error";
        response.message = message;
        return response;
    }

    public Response data(Object data) {
        this.data = data;
        return this;
    }

    public Response setData(Object data) {
        return data(data);
    }

    public Response setMessage(String message) {
        this.message = message;
        return this;
    }
}
