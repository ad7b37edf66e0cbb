/*
 * Request body that sets the icon of a platform image, naming the image and giving the icon
 * address. Both fields must be non-null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 修改平台镜像图标
 */
@ApiModel(value = "EditPlatfoemImageLabelRequest", description = "修改平台镜像标签")
public class EditPlatfoemImageLogoRequest {

    @NotNull
    @ApiModelProperty(value = "镜像名称", required = true)
    private String repoName;

    @NotNull
    @ApiModelProperty(value = "图标地址", required = true)
    private String logo;

    public String getRepoName() {
        return repoName;
    }

    public String getLogo() {
        return logo;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
