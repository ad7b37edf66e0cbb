/*
 * Body for editing a reply. Only a null reply id is rejected; the new content is not validated.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class UpdateProjectDiscussCommentsReplyRequest {

    @NotNull(message = "回复ID不能为空")
    @Schema(description = "回复ID")
    private String replyId;

    @Schema(description = "回复内容")
    private String content;
}
