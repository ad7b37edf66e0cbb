/*
 * Returns the image registry's address, username and password to the client, on top of the fields
 * inherited from ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetPlatformImageInfoResponse", description = "获取镜像仓库地址和登录信息")
public class GetPlatformImageInfoResponse extends ResultResponse {
    // harbor地址
    @ApiModelProperty(value = "harbor地址")
    private String harborUrl;
    // harbor用户名
    @ApiModelProperty(value = "harbor用户名")
    private String harborUsername;
    // harbor密码
    @ApiModelProperty(value = "harbor密码")
    private String harborPwd;

    public String getHarborUrl() {
        return harborUrl;
    }

    public String getHarborUsername() {
        return harborUsername;
    }

    /**
     * The password is returned exactly as set, with no masking here.
     */
    public String getHarborPwd() {
        return harborPwd;
    }

    /**
     * Setters store values without checking the URL format or whether a value is empty.
     */
    public void setHarborUrl(String harborUrl) {
        this.harborUrl = harborUrl;
    }

    public void setHarborUsername(String harborUsername) {
        this.harborUsername = harborUsername;
    }

    public void setHarborPwd(String harborPwd) {
        this.harborPwd = harborPwd;
    }
}
