/* Stand-in for the platform's open API (app and user tokens, attachments) that ApaasMyTokenFeign calls. */
package com.alleria.platform;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/xdap-open")
public class OpenApiController {

    @Value("${apaas.token.url}")
    private String baseUrl;
    @Value("${apaas.token.clientId}")
    private String clientId;
    @Value("${apaas.token.clientSecred}")
    private String clientSecret;
    @Value("${apaas.file.dir:${java.io.tmpdir}/apaas-files}")
    private String fileDir;

    private final Map<String, Boolean> appTokens = new ConcurrentHashMap<>();
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();

    @PostMapping("/token")
    public ResponseEntity<Map<String, Object>> appToken(@RequestParam("grant_type") String grantType,
            @RequestParam("client_id") String id, @RequestParam("client_secret") String secret) {
        if (!"client_credentials".equals(grantType) || !clientId.equals(id) || !clientSecret.equals(secret)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Collections.singletonMap("error", "invalid_client"));
        }
        String token = UUID.randomUUID().toString();
        appTokens.put(token, true);
        Map<String, Object> body = new HashMap<>();
        body.put("access_token", token);
        body.put("tokenType", "bearer");
        return ResponseEntity.ok(body);
    }

    @GetMapping("/token/userToken")
    public ResponseEntity<Map<String, Object>> userToken(@RequestParam("token") String token, @RequestParam("userId") String userId) {
        if (!appTokens.containsKey(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Collections.singletonMap("error", "invalid_token"));
        }
        String userToken = UUID.randomUUID().toString();
        userTokens.put(userToken, userId);
        return ResponseEntity.ok(Collections.singletonMap("access_token", userToken));
    }

    @PostMapping("/open/attachments/v1/simpleUploadFile")
    public ResponseEntity<Map<String, Object>> upload(@RequestHeader("Authorization") String authorization,
            @RequestParam("file") MultipartFile file, @RequestParam("uploadId") String uploadId) throws IOException {
        if (!userTokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Collections.singletonMap("error", "invalid_token"));
        }
        Path dir = Files.createDirectories(Paths.get(fileDir, uploadId));
        String name = Paths.get(String.valueOf(file.getOriginalFilename())).getFileName().toString();
        file.transferTo(dir.resolve(name));
        String url = baseUrl + "/xdap-open/open/attachments/v1/download?uploadId=" + uploadId + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        return ResponseEntity.ok(Collections.singletonMap("data", Collections.singletonMap("url", url)));
    }

    @GetMapping("/open/attachments/v1/download")
    public ResponseEntity<Resource> download(@RequestParam("uploadId") String uploadId, @RequestParam("name") String name) {
        Path path = Paths.get(fileDir, Paths.get(uploadId).getFileName().toString(), Paths.get(name).getFileName().toString());
        if (!Files.isRegularFile(path)) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment")
                .body(new FileSystemResource(path));
    }
}
