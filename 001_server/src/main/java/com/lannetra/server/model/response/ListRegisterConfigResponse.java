/*
 * A registration config entry reduced to an id, a name and a string value, with accessors and
 * equality from @Data.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListRegisterConfigResponse", description = "注册配置")
@Data
public class ListRegisterConfigResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("配置值")
    private String value;
}
