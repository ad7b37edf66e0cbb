/*
 * Request body that sets one discussion's pin flag. Lombok @Data generates the accessors, and bean
 * validation rejects a null ID or flag.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateDiscussTopStatusRequest {
    @Schema(description = "讨论ID")
    @NotNull(message = "讨论ID不能为空")
    private String discussId;

    /**
     * Only null is rejected, so integers other than 0 or 1 still pass validation here.
     */
    @NotNull(message = "置顶状态不能为空")
    @Schema(description = "置顶状态 0:普通数据, 1:置顶数据")
    private Integer topFlag;
}
