/*
 * One role given as id and name. Per its label, state 1 marks the role as selected; other values
 * are not interpreted here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "RolesResponse", description = "角色")
@Data
public class RolesResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("1表示已选")
    private Integer state;
}
