/*
 * Holds the name and passphrase for creating a key pair, with no validation constraint on either
 * field.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "新建密钥对请求参数")
public class KeyPairCreateRequest {

    @ApiModelProperty(value = "密钥对名称")
    private String name;

    /**
     * The passphrase for the new key pair; null when none is given.
     */
    @ApiModelProperty(value = "密钥对密码")
    private String passphrase;

    public String getName() {
        return name;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
