package com.alleria.self_development;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alleria.SelfDevelopmentApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Calls the started program over HTTP, as user X-User-Id, against MariaDB and Redis. */
@SpringBootTest(classes = SelfDevelopmentApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18089")
public abstract class ApiTest {

    protected static final String ADMIN = "u-admin";

    @Autowired
    protected TestRestTemplate rest;

    protected final ObjectMapper json = new ObjectMapper();

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected ResponseEntity<byte[]> exchange(HttpMethod method, String path, String user, Object body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        if (user != null) {
            headers.set("X-User-Id", user);
        }
        if (type != null) {
            headers.setContentType(type);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), byte[].class);
    }

    protected JsonNode call(HttpMethod method, String path, String user, Object body, MediaType type) {
        try {
            return json.readTree(exchange(method, path, user, body, type).getBody());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected JsonNode get(String path, String user) {
        return call(HttpMethod.GET, path, user, null, null);
    }

    protected JsonNode post(String path, String user, Object body) {
        return call(HttpMethod.POST, path, user, body, MediaType.APPLICATION_JSON);
    }

    protected JsonNode upload(String path, String user, String name, byte[] content, MultiValueMap<String, Object> fields) {
        MultiValueMap<String, Object> form = fields == null ? new LinkedMultiValueMap<>() : fields;
        form.add("file", new org.springframework.core.io.ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return call(HttpMethod.POST, path, user, form, MediaType.MULTIPART_FORM_DATA);
    }

    /** The data of an ok Response. */
    protected static JsonNode ok(JsonNode response) {
        assertEquals("ok", response.path("code").asText(), response.toString());
        return response.path("data");
    }

    /** The message of an error Response. */
    protected static String error(JsonNode response) {
        assertEquals("error", response.path("code").asText(), response.toString());
        return response.path("message").asText();
    }
}
