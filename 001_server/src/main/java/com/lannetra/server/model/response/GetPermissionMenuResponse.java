/*
 * Wraps the top-level nodes of the menu permission tree in a list, alongside the inherited
 * ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户端菜单权限
 */
@ApiModel(value = "GetPermissionMenuResponse", description = "获取用户端菜单权限")
public class GetPermissionMenuResponse extends ResultResponse {
    private static final long serialVersionUID = 1L;

    // 菜单列表
    @ApiModelProperty(value = "菜单列表")
    private List<GetPermissionMenuEntityResponse> menus = new ArrayList<>();

    /**
     * The list starts empty and is returned live, so callers can append root menus to it directly.
     */
    public List<GetPermissionMenuEntityResponse> getMenus() {
        return menus;
    }

    public void setMenus(List<GetPermissionMenuEntityResponse> menus) {
        this.menus = menus;
    }
}
