/*
 * Body for replying to a discussion comment. Validation rejects a null comment id but not an empty
 * one, and content is not checked at all.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class CreateProjectDiscussCommentsReplyRequest {

    @NotNull(message = "评论ID不能为空")
    @Schema(description = "评论ID")
    private String projectDiscussCommentsId;

    @Schema(description = "回复内容")
    private String content;
}
