/*
 * Wraps the list of repository names for a batch image delete. Under validation, @NotNull rejects
 * a missing list but still accepts an empty list or one with null entries.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "批量删除镜像请求参数")
public class ImageRepoNamesRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private List<String> repoNames;

    public List<String> getRepoNames() {
        return repoNames;
    }

    public void setRepoNames(List<String> repoNames) {
        this.repoNames = repoNames;
    }
}
