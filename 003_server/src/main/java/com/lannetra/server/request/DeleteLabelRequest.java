/*
 * Wraps the id of the label to delete. @NotNull requires a non-null id when the object is
 * validated, and Swagger also lists the id as required. Equality, hashing and the string form all
 * depend only on that id.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

public class DeleteLabelRequest {

    /**
     * 标签ID
     */
    @NotNull(message = "标签ID不能为空")
    @Schema(description = "标签ID", required = true)
    private String labelId;



    /**
     * 标签ID
     */
    public String getLabelId() {
        return labelId;
    }

    /**
     * 标签ID
     */
    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    /**
     * Returns true only for a DeleteLabelRequest whose canEqual accepts this object and whose
     * labelId matches, where null matches only null.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeleteLabelRequest)) return false;
        final DeleteLabelRequest other = (DeleteLabelRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$labelId = this.getLabelId();
        final Object other$labelId = other.getLabelId();
        if (this$labelId == null ? other$labelId != null : !this$labelId.equals(other$labelId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeleteLabelRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $labelId = this.getLabelId();
        // A null labelId gives 1*59+43 = 102; any other id gives 59 plus its String hash, the same
        // rule equals relies on.
        result = result * PRIME + ($labelId == null ? 43 : $labelId.hashCode());
        return result;
    }

    public String toString() {
        return "DeleteLabelRequest(labelId=" + this.getLabelId() + ")";
    }
}
