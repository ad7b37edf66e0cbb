/*
 * Carries a project id together with the list of classification codes that should apply to it when
 * the project's labels are edited. Neither field has a validation constraint, so either one may
 * arrive null. equals and hashCode combine both fields, and toString prints the list through the
 * list's own toString.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("编辑项目标签请求参数")
public class EditProjectLabelRequest {

    @ApiModelProperty("项目ID")
    private String projectId;

    /**
     * The setter stores the caller's list itself, so later changes made to that list show through
     * the getter and change the results of equals and hashCode.
     */
    @ApiModelProperty("分类编码列表")
    private List<String> labelCodes;

    public String getProjectId() {
        return this.projectId;
    }

    public List<String> getLabelCodes() {
        return this.labelCodes;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    public void setLabelCodes(final List<String> labelCodes) {
        this.labelCodes = labelCodes;
    }

    /**
     * The list comparison uses List.equals, which depends on order and counts duplicates:
     * ["a","b"] does not equal ["b","a"], and ["a"] does not equal ["a","a"].
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EditProjectLabelRequest)) return false;
        final EditProjectLabelRequest other = (EditProjectLabelRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$projectId = this.getProjectId();
        final Object other$projectId = other.getProjectId();
        if (this$projectId == null) {
            if (other$projectId != null) return false;
        } else if (!this$projectId.equals(other$projectId)) return false;
        final Object this$labelCodes = this.getLabelCodes();
        final Object other$labelCodes = other.getLabelCodes();
        if (this$labelCodes == null) {
            if (other$labelCodes != null) return false;
        } else if (!this$labelCodes.equals(other$labelCodes)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EditProjectLabelRequest;
    }

    /**
     * The hash combines both fields in the same way as the other requests; with both fields null
     * it comes to (1*59+43)*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $projectId = this.getProjectId();
        result = result * 59 + ($projectId == null ? 43 : $projectId.hashCode());
        final Object $labelCodes = this.getLabelCodes();
        result = result * 59 + ($labelCodes == null ? 43 : $labelCodes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null list prints as null, and an empty list prints as [].
        return "EditProjectLabelRequest(projectId=" + this.getProjectId() + ", labelCodes=" + this.getLabelCodes() + ")";
    }
}
