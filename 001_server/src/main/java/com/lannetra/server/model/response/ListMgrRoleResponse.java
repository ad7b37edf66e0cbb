/*
 * Describes one admin role with its level and a list of menus. Each MgrRoleMenuResponse in that
 * list carries a selected state and child menus.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@ApiModel(value = "ListMgrRoleResponse", description = "管理员角色列表")
@Data
public class ListMgrRoleResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("级别")
    private Integer level;

    /**
     * Starts as an empty list, so a role without menus is never null unless a setter assigns null.
     */
    @ApiModelProperty("菜单")
    private List<MgrRoleMenuResponse> menu = new ArrayList<>();
}
