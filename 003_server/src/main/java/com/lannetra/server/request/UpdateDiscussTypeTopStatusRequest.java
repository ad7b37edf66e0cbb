/*
 * Request body that sets whether one discussion is pinned within its current category. It has the
 * same shape as the global pin request, but uses its own flag field.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateDiscussTypeTopStatusRequest {
    @Schema(description = "讨论ID")
    @NotNull(message = "讨论ID不能为空")
    private String discussId;

    @NotNull(message = "置顶当前分类状态不能为空")
    @Schema(description = "置顶当前分类状态 0:普通数据, 1:置顶当前分类数据")
    private Integer typeTopFlag;
}
