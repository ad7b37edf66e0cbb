/*
 * Holds the requested response format type, which starts as "text" unless it is set otherwise.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 响应格式
 */
@Data
@Schema(description = "响应格式")
public class ResponseFormat {

    @Schema(description = "格式类型", example = "text")
    private String type = "text";
}
