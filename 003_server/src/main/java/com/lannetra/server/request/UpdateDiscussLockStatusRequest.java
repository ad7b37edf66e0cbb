/*
 * Holds the request to change a discussion's lock state, with Lombok-generated accessors.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateDiscussLockStatusRequest {

    /**
     * ID
     */
    @Schema(description = "讨论ID")
    @NotNull(message = "讨论ID不能为空")
    private String discussId;

    /**
     * 锁定状态
     */
    @Schema(description = "锁定状态 0:未锁定，1:已锁定")
    @NotNull(message = "锁定状态不能为空")
    private Integer lockFlag;
}
