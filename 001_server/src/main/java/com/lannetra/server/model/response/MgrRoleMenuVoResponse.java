/*
 * A child menu node whose subDto list holds more nodes of the same type, forming a tree of any
 * depth. A state of 1 marks a selected node.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@ApiModel(value = "MgrRoleMenuVoResponse", description = "角色子菜单")
@Data
public class MgrRoleMenuVoResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("1表示已选")
    private Integer state;

    /**
     * Null when unset, which is where a walk down the tree stops.
     */
    @ApiModelProperty("权限")
    private List<MgrRoleMenuVoResponse> subDto;
}
