/*
 * Returns one menu entry to the API together with the choices a form needs: the level options as
 * GetMgrMenuLevelResponse items and a list of candidate parent menus. It is a plain bean filled
 * through setters and read through getters, with no logic of its own and no defaults, so every
 * field is null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "GetMgrMenuResponse", description = "菜单信息返回信息")
public class GetMgrMenuResponse {
    @ApiModelProperty("序号")
    private Long id;

    @ApiModelProperty("菜单名称")
    private String name;

    /**
     * Both lists start null rather than empty, so a client sees null, not an empty array, when the
     * caller never sets them. The setters keep the given list itself, not a copy.
     */
    @ApiModelProperty("类型列表")
    private List<GetMgrMenuLevelResponse> levelList;

    @ApiModelProperty("上级目录列表")
    private List<GetMgrMenuParentMenuResponse> parentMenuList;

    /**
     * Sort position among menus, null until set; nothing in this class sorts by it.
     */
    @ApiModelProperty("排序")
    private Integer menuOrder;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("路径")
    private String path;

    @ApiModelProperty("cssid")
    private String cssid;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<GetMgrMenuLevelResponse> getLevelList() {
        return levelList;
    }

    public List<GetMgrMenuParentMenuResponse> getParentMenuList() {
        return parentMenuList;
    }

    public Integer getMenuOrder() {
        return menuOrder;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public String getCssid() {
        return cssid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevelList(List<GetMgrMenuLevelResponse> levelList) {
        this.levelList = levelList;
    }

    public void setParentMenuList(List<GetMgrMenuParentMenuResponse> parentMenuList) {
        this.parentMenuList = parentMenuList;
    }

    public void setMenuOrder(Integer menuOrder) {
        this.menuOrder = menuOrder;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCssid(String cssid) {
        this.cssid = cssid;
    }
}
