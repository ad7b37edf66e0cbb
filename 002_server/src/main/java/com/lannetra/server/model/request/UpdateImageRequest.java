/*
 * Names the image repository to change and supplies its new description and picture URL.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 修改镜像请求参数
*/
@ApiModel("修改镜像请求参数")
public class UpdateImageRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    /**
     * Neither optional field has a constraint, so both may be null. Whether a null clears or keeps
     * the stored value is decided by the code that reads them.
     */
    @ApiModelProperty("描述")
    private String description;

    /**
     * Taken as a plain String, with no URL format check in this class.
     */
    @ApiModelProperty("图片url")
    private String picUrl;

    public String getRepoName() {
        return repoName;
    }

    public String getDescription() {
        return description;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
