/*
 * Groups the stream, media type and file name needed to answer a file download.
 */
package com.lannetra.server.response;

import lombok.Data;

import org.springframework.core.io.InputStreamResource;

/**
 * 下载文件：文件流、Content-Type与文件名
 */
@Data
public class DownloadFileResponse {

    private InputStreamResource resource;

    private String contentType;

    private String fileName;
}
