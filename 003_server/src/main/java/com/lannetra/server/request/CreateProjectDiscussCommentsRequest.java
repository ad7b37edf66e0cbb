/*
 * Body for commenting on a discussion. Only a null discussion id is rejected, so empty ids and any
 * content pass.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class CreateProjectDiscussCommentsRequest {

    @NotNull(message = "讨论ID不能为空")
    @Schema(description = "讨论ID")
    private String projectDiscussId;

    @Schema(description = "评论内容")
    private String content;
}
