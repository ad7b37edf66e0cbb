/*
 * Carries the id of the discussion comment reply to remove. The only rule it keeps is that replyId
 * must not be null once validated. equals, hashCode and toString are all built from replyId alone,
 * so two requests naming the same reply are interchangeable.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

@ApiModel("删除项目讨论评论回复请求参数")
public class DeleteProjectDiscussCommentsReplyRequest {

    /**
     * Only null fails this check, and it reports the given message; an empty string still passes.
     */
    @NotNull(message = "项目讨论评论回复id不能为空")
    @Schema(description = "项目讨论评论回复id")
    private String replyId;

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    /**
     * Returns equal only when the other object is also this type, agrees through canEqual, and
     * holds an equal replyId or also holds null.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeleteProjectDiscussCommentsReplyRequest)) return false;
        final DeleteProjectDiscussCommentsReplyRequest other = (DeleteProjectDiscussCommentsReplyRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$replyId = this.getReplyId();
        final Object other$replyId = other.getReplyId();
        if (this$replyId == null ? other$replyId != null : !this$replyId.equals(other$replyId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeleteProjectDiscussCommentsReplyRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $replyId = this.getReplyId();
        // Example: replyId null gives 1*59+43 = 102. Otherwise the result is 59 plus the hash of
        // the id string.
        result = result * PRIME + ($replyId == null ? 43 : $replyId.hashCode());
        return result;
    }

    public String toString() {
        return "DeleteProjectDiscussCommentsReplyRequest(replyId=" + this.getReplyId() + ")";
    }
}
