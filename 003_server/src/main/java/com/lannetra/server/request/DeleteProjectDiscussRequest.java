/*
 * Carries the id of the discussion to delete. @NotNull with its own message requires the id to be
 * non-null on validation. equals, hashCode and toString all depend only on discussId.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

@ApiModel("删除项目讨论请求参数")
public class DeleteProjectDiscussRequest {

    /**
     * Rejects only null; a blank id still passes this check.
     */
    @NotNull(message = "项目讨论id不能为空")
    @Schema(description = "项目讨论id")
    private String discussId;

    public String getDiscussId() {
        return discussId;
    }

    public void setDiscussId(String discussId) {
        this.discussId = discussId;
    }

    /**
     * Uses the same canEqual handshake as the other request types, then compares discussId,
     * treating two nulls as equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeleteProjectDiscussRequest)) return false;
        final DeleteProjectDiscussRequest other = (DeleteProjectDiscussRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$discussId = this.getDiscussId();
        final Object other$discussId = other.getDiscussId();
        if (this$discussId == null ? other$discussId != null : !this$discussId.equals(other$discussId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeleteProjectDiscussRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $discussId = this.getDiscussId();
        // A null discussId yields 102 (1*59+43); otherwise the result is 59 plus the hash of the
        // id string.
        result = result * PRIME + ($discussId == null ? 43 : $discussId.hashCode());
        return result;
    }

    public String toString() {
        return "DeleteProjectDiscussRequest(discussId=" + this.getDiscussId() + ")";
    }
}
