/*
 * Holds only the Harbor registry address, as one string added to ResultResponse, with no
 * credential fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description: 镜像信息(harbor地址)
 */
@ApiModel(value = "镜像仓库地址和登录信息")
public class ImageInfoResponse extends ResultResponse {
    @ApiModelProperty(value = "harbor地址")
    private String harborUrl;

    public String getHarborUrl() {
        return harborUrl;
    }

    public void setHarborUrl(String harborUrl) {
        this.harborUrl = harborUrl;
    }
}
