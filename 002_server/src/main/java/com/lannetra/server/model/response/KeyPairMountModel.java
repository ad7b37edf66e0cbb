/*
 * Names a key pair to mount by its id and name only, a smaller form of KeyPairModel with plain
 * get/set pairs and swagger labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("密钥对挂载")
public class KeyPairMountModel {
    @ApiModelProperty("密钥对id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
