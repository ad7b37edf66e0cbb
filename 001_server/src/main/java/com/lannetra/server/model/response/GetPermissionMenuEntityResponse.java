/*
 * Describes one node of a menu permission tree: its id, name, label, sort order and checked flag,
 * with child nodes of the same type nested to any depth.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户端菜单权限详细信息
 */
@ApiModel(value = "GetPermissionMenuEntityResponse", description = "获取用户端菜单权限详细信息")
public class GetPermissionMenuEntityResponse {
    // 菜单id
    @ApiModelProperty(value = "菜单id")
    private Long id;
    // 菜单名字
    @ApiModelProperty(value = "菜单名字")
    private String name;
    // 菜单标签
    @ApiModelProperty(value = "菜单标签")
    private String label;
    // 菜单排序
    @ApiModelProperty(value = "菜单排序")
    private Integer order;
    // 是否选中 0 不选 1选中
    @ApiModelProperty(value = "是否选中 0 不选 1选中")
    private Integer checked;
    // 子菜单
    @ApiModelProperty(value = "子菜单")
    private List<GetPermissionMenuEntityResponse> childs = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The sort order is carried as given, and the list of children is not sorted by it here.
     */
    public Integer getOrder() {
        return order;
    }

    public Integer getChecked() {
        return checked;
    }

    /**
     * Returns the live list, which starts empty, so builders can add children through it without a
     * null check, unless setChilds has replaced it with null.
     */
    public List<GetPermissionMenuEntityResponse> getChilds() {
        return childs;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Checked is an Integer using 0 and 1, but any value, or null, is accepted.
     */
    public void setChecked(Integer checked) {
        this.checked = checked;
    }

    public void setChilds(List<GetPermissionMenuEntityResponse> childs) {
        this.childs = childs;
    }
}
