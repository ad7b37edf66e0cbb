/*
 * Carries a storage management tool's access details back to the caller: an address, a login
 * address, a page value, a username and a password, all held as plain strings with one getter and
 * setter each. It extends ResultResponse, so whatever that base class holds travels with these
 * fields. The Swagger annotations only describe the model for API documentation and add no
 * behaviour.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 存储管理工具返回对象
 * */
@ApiModel(value = "StorageManagerResponse",description = "存储管理工具返回对象")
public class StorageManagerResponse extends ResultResponse {

    /**
     * A fixed serial version keeps serialized instances readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 8955873613620336640L;

    @ApiModelProperty(value = "链接")
    private String url;

    @ApiModelProperty(value = "登录链接")
    private String loginUrl;

    @ApiModelProperty(value = "页码")
    private String page;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "密码")
    private String pwd;

    public String getUrl() {
        return url;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getPage() {
        return page;
    }

    public String getUsername() {
        return username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
