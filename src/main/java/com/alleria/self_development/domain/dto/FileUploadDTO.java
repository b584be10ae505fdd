/*
 * Wraps a data object that holds a single file url.
 */
package com.alleria.self_development.domain.dto;

import lombok.Data;

@Data
public class FileUploadDTO {
    private FileData data;

    @Data
    public static class FileData {
        private String url;
    }
}
