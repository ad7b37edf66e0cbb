package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

/**
 * Equal id, name and registry make equal models, so sets of models hold each entry once.
 */
@ApiModel("id和名称")
@Data
@Builder
public class IdNameModel {
    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("仓库地址")
    private String registry;
}
