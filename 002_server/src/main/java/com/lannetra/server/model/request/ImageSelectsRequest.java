/*
 * Names one repository and the tags to delete from it in a single request.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "删除镜像请求参数")
public class ImageSelectsRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    /**
     * Per the property text, a null tag list deletes the repository itself. An empty list is a
     * different value, and that text does not cover it.
     */
    @ApiModelProperty(value = "版本(tag is null will delete the repositories)")
    private List<String> tags;

    public String getRepoName() {
        return repoName;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
