/*
 * Describes one image tag by its name and image address, plus a Boolean enabled flag that is null
 * rather than false when never set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "HarborRepoTagResponse", description = "镜像版本")
@Data
public class HarborRepoTagResponse {
    @ApiModelProperty("版本")
    private String name;

    @ApiModelProperty("镜像地址")
    private String url;

    @ApiModelProperty("是否启用")
    private Boolean status;
}
