/*
 * Carries the id of the discussion comment to remove. commentsId is required through @NotNull, and
 * every derived method (equals, hashCode, toString) looks at that one field only. Two requests
 * naming the same comment are therefore equal and hash alike.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

@ApiModel("删除项目讨论评论请求参数")
public class DeleteProjectDiscussCommentsRequest {
    /**
     * No message is given, so a null commentsId fails with the validator's default message. An
     * empty string passes, because only null is rejected.
     */
    @NotNull
    @Schema(description = "项目讨论评论id")
    private String commentsId;

    public String getCommentsId() {
        return commentsId;
    }

    public void setCommentsId(String commentsId) {
        this.commentsId = commentsId;
    }

    /**
     * Two instances are equal when canEqual agrees and their commentsId values are equal or both
     * null.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeleteProjectDiscussCommentsRequest)) return false;
        final DeleteProjectDiscussCommentsRequest other = (DeleteProjectDiscussCommentsRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$commentsId = this.getCommentsId();
        final Object other$commentsId = other.getCommentsId();
        if (this$commentsId == null ? other$commentsId != null : !this$commentsId.equals(other$commentsId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeleteProjectDiscussCommentsRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $commentsId = this.getCommentsId();
        // For a null commentsId the hash is 1*59+43 = 102; for any other value it is 59 plus the
        // hash of the string.
        result = result * PRIME + ($commentsId == null ? 43 : $commentsId.hashCode());
        return result;
    }

    public String toString() {
        return "DeleteProjectDiscussCommentsRequest(commentsId=" + this.getCommentsId() + ")";
    }
}
