/*
 * One permission entry: id, display name, permission identifier, type code, sort order and a 0/1
 * flag that marks whether it is selected.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("权限")
public class PermissionModel {
    @ApiModelProperty("权限id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("权限标识")
    private String permission;

    @ApiModelProperty("类型")
    private Integer type;

    /**
     * orders only carries a sort key. This class does not sort, so callers must order lists by it
     * themselves.
     */
    @ApiModelProperty("排序")
    private Integer orders;

    /**
     * selected is 1 when chosen and 0 otherwise. Unboxing a null value into an int throws
     * NullPointerException, so check for null first.
     */
    @ApiModelProperty("是否选中:0否;1是")
    private Integer selected;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public Integer getType() {
        return type;
    }

    public Integer getOrders() {
        return orders;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setOrders(Integer orders) {
        this.orders = orders;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }
}
