/*
 * Merge request status as a code and a description, built with Lombok's builder and documented
 * through OpenAPI @Schema.
 */
package com.lannetra.server.response;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Builder;
import lombok.Data;

/**
 * 合并请求状态响应
 */
@Data
@Builder
public class MergeRequestStatusResponse {
    @Schema(description = "状态码")
    private String status;

    @Schema(description = "状态描述")
    private String description;
}
