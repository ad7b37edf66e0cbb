/*
 * Carries the project id and commit id used to ask for a file diff. Neither field has a validation
 * annotation, so null or empty values pass through this class unchecked. equals, hashCode and
 * toString combine both ids in declaration order, so requests naming the same project and commit
 * are equal and hash alike.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("获取文件差异请求参数")
public class GetFileDiffRequest {

    @ApiModelProperty("项目id")
    private String projectId;

    /**
     * Like projectId, this is a plain string with no format check applied here.
     */
    @ApiModelProperty("提交id")
    private String commitId;

    public String getProjectId() {
        return this.projectId;
    }

    public String getCommitId() {
        return this.commitId;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    public void setCommitId(final String commitId) {
        this.commitId = commitId;
    }

    /**
     * The projectId is compared first and then the commitId. Two nulls count as equal, and the
     * first difference returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GetFileDiffRequest)) return false;
        final GetFileDiffRequest other = (GetFileDiffRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$projectId = this.getProjectId();
        final Object other$projectId = other.getProjectId();
        if (this$projectId == null) {
            if (other$projectId != null) return false;
        } else if (!this$projectId.equals(other$projectId)) return false;
        final Object this$commitId = this.getCommitId();
        final Object other$commitId = other.getCommitId();
        if (this$commitId == null) {
            if (other$commitId != null) return false;
        } else if (!this$commitId.equals(other$commitId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GetFileDiffRequest;
    }

    /**
     * The order of the fields matters: swapping the two id values generally changes the hash. With
     * both fields null the hash is 102*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $projectId = this.getProjectId();
        result = result * 59 + ($projectId == null ? 43 : $projectId.hashCode());
        final Object $commitId = this.getCommitId();
        result = result * 59 + ($commitId == null ? 43 : $commitId.hashCode());
        return result;
    }

    /**
     * Both ids are printed as they are, and a null field appears as null.
     */
    @Override
    public String toString() {
        return "GetFileDiffRequest(projectId=" + this.getProjectId() + ", commitId=" + this.getCommitId() + ")";
    }
}
