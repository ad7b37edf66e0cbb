/*
 * Holds the request to change a discussion's closed state, with Lombok-generated accessors.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateDiscussCloseStatusRequest {

    /**
     * ID
     */
    @Schema(description = "讨论ID")
    @NotNull(message = "讨论ID不能为空")
    private String discussId;

    /**
     * 关闭状态
     */
    @Schema(description = "关闭状态 0:未关闭，1:已关闭")
    @NotNull(message = "关闭状态不能为空")
    private Integer closeFlag;
}
