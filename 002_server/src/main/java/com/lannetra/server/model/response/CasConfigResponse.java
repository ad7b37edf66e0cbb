/*
 * Reports whether CAS single sign-on is configured and gives the CAS server URL prefix and login
 * URL, alongside the ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("Cas配置信息")
public class CasConfigResponse extends ResultResponse{

    @ApiModelProperty("是否配置Cas")
    private boolean aBoolean = false;

    @ApiModelProperty("Cas服务器地址")
    private String casServerUrlPrefix;

    @ApiModelProperty("Cas登录地址")
    private String casServerLoginUrl;

    public boolean isaBoolean() {
        return aBoolean;
    }

    public void setABoolean(boolean aBoolean) {
        this.aBoolean = aBoolean;
    }

    public String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }

    public String getCasServerLoginUrl() {
        return casServerLoginUrl;
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public void setCasServerLoginUrl(String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }
}
