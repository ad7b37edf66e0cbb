/*
 * Holds the one api key id that a delete call needs. @NotNull enforces the id when the object is
 * validated, and required = true only marks it in the Swagger documentation. equals, hashCode and
 * toString all derive from that single id.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

public class DeleteApikeyRequest {

    /**
     * api密钥ID
     */
    @NotNull(message = "api密钥ID不能为空")
    @Schema(description = "api密钥ID", required = true)
    private String apikeyId;



    /**
     * api密钥ID
     */
    public String getApikeyId() {
        return apikeyId;
    }

    /**
     * api密钥ID
     */
    public void setApikeyId(String apikeyId) {
        this.apikeyId = apikeyId;
    }

    /**
     * Two requests are equal exactly when their ids are equal or both null. The canEqual call on
     * the other object keeps the check symmetric if a subclass narrows it.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeleteApikeyRequest)) return false;
        final DeleteApikeyRequest other = (DeleteApikeyRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$apikeyId = this.getApikeyId();
        final Object other$apikeyId = other.getApikeyId();
        if (this$apikeyId == null ? other$apikeyId != null : !this$apikeyId.equals(other$apikeyId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeleteApikeyRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $apikeyId = this.getApikeyId();
        // With a null id this yields 1*59+43 = 102; otherwise it yields 59 plus the String hash of
        // the id.
        result = result * PRIME + ($apikeyId == null ? 43 : $apikeyId.hashCode());
        return result;
    }

    public String toString() {
        return "DeleteApikeyRequest(apikeyId=" + this.getApikeyId() + ")";
    }
}
