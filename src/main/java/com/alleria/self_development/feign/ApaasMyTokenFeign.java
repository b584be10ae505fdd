package com.alleria.self_development.feign;

import com.alleria.common.config.FeignConfig;
import com.alleria.self_development.domain.dto.AppTokenDTO;
import com.alleria.self_development.domain.dto.FileUploadDTO;
import com.alleria.self_development.domain.dto.UserTokenDT0;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 *  远程调用接口，用于获取应用令牌、用户令牌以及上传文件。
 */
@FeignClient(name = "apaas-client", url = "${apaas.token.url}", configuration = FeignConfig.class)
public interface ApaasMyTokenFeign {

    /**
     * 获取应用访问令牌。
     *
     * @param grantType    授权类型。
     * @param clientId     客户端ID。
     * @param clientSecret 客户端密钥。
     * @return 应用令牌 DTO - {@link AppTokenDTO}。
     */
    @PostMapping("/xdap-open/token")
    AppTokenDTO getAppToken(
        @RequestParam("grant_type") String grantType,
        @RequestParam("client_id") String clientId,
        @RequestParam("client_secret") String clientSecret
    );

    /**
     * 根据用户ID和应用Token获取用户Token。
     *
     * @param token  应用Access Token。
     * @param userId 要获取 Token 的目标用户 ID。
     * @return 用户令牌 DTO - {@link UserTokenDT0}。
     */
    @GetMapping("/xdap-open/token/userToken")
    UserTokenDT0 getUserToken(
        @RequestParam("token") String token,
        @RequestParam("userId") String userId
    );

    /**
     * 上传文件。
     *
     * @param appToken 应用访问令牌，用于授权。
     * @param file     要上传的文件，使用 multipart/form-data 格式。
     * @param uploadId 上传标识。
     * @param tenantId 租户ID。
     * @param userId   执行上传操作的用户ID。
     * @return 文件上传结果 DTO - {@link FileUploadDTO}。
     */
    @PostMapping(value = "/xdap-open/open/attachments/v1/simpleUploadFile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    FileUploadDTO uploadFile(
        @RequestHeader("Authorization") String appToken,
        @RequestPart("file") MultipartFile file,
        @RequestPart("uploadId") String uploadId,
        @RequestPart("tenantId") String tenantId,
        @RequestPart("userId") String userId
    );
}
