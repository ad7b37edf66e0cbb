/*
 * Changes which key pair a resource uses: keyPairId names the new key pair and id names the
 * resource. Neither field is validated, so nulls pass through.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "修改资源密钥对请求参数")
public class KeyPairEditRequest {

    @ApiModelProperty(value = "密钥对id")
    private Long keyPairId;

    @ApiModelProperty(value = "资源id")
    private Long id;

    public Long getKeyPairId() {
        return keyPairId;
    }

    public Long getId() {
        return id;
    }

    public void setKeyPairId(Long keyPairId) {
        this.keyPairId = keyPairId;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
