/*
 * Describes one menu entry shown to a user: its order, name, path, type, state, styling
 * identifiers and timestamps, plus the entities of its child menus. Children are held as MgrMenu
 * objects rather than as this response type, so only the top level of the tree uses this shape.
 * All fields go through plain accessors with no logic, and there is no base class.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.entity.MgrMenu;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ApiModel(value = "UserMenuResponse", description = "用户菜单信息")
public class UserMenuResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    @ApiModelProperty(value = "guid")
    private String guid;

    /**
     * Being a primitive int, an unset order reads as 0 rather than null; type and state behave the
     * same way, so 0 cannot be told apart from never set.
     */
    @ApiModelProperty(value = "菜单排序")
    private int menuOrder;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "路径")
    private String path;

    @ApiModelProperty(value = "描述")
    private String description;

    @ApiModelProperty(value = "类型")
    private int type;

    @ApiModelProperty(value = "状态")
    private int state;

    @ApiModelProperty(value = "cssid")
    private String cssid;

    @ApiModelProperty(value = "图标")
    private String icon;

    @ApiModelProperty(value = "更新时间")
    private Date updatedAt;

    /**
     * Starts as an empty list, so callers can add children through getChildMenus without a null
     * check.
     */
    @ApiModelProperty(value = "子菜单")
    private List<MgrMenu> childMenus = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getGuid() {
        return guid;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public String getCssid() {
        return cssid;
    }

    public String getIcon() {
        return icon;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this response's children
     * directly.
     */
    public List<MgrMenu> getChildMenus() {
        return childMenus;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCssid(String cssid) {
        this.cssid = cssid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Replaces the list with whatever reference is given, null included, which removes the
     * empty-list default.
     */
    public void setChildMenus(List<MgrMenu> childMenus) {
        this.childMenus = childMenus;
    }
}
