/*
 * A request bean that names one resource by id and the new password to set for it.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

public class ResetResourcePwdRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;

    /**
     * Carried as a plain string as received; nothing here hashes or checks it.
     */
    @ApiModelProperty(value = "密码", required = true)
    private String pwd;

    public Long getId() {
        return id;
    }

    public String getPwd() {
        return pwd;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
