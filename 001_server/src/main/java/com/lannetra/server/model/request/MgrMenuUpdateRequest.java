/*
 * Holds a full replacement of one management menu entry, identified by id. It has the same fields
 * as MgrMenuCreateRequest plus that id, and no logic beyond getters and setters.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MgrMenuUpdateRequest", description = "更新后台菜单")
public class MgrMenuUpdateRequest {

	/**
	 * The id picks the entry to update; required only marks it in the Swagger docs, so this class
	 * still accepts a null value.
	 */
	@ApiModelProperty(value = "序号", required = true)
	private Long id;

	@ApiModelProperty(value = "菜单名字", required = true)
	private String name;

	/**
	 * Documented as 1 for first-level and 2 for second-level menus; the Integer accepts any value.
	 */
	@ApiModelProperty(value = "1表示一级菜单，2表示二级菜单", required = true)
	private Integer type;

	@ApiModelProperty(value = "上级菜单id", required = false)
	private Long parentMenuId;

	/**
	 * Documented as 0 enabled and 1 disabled, the reverse of the 1 active and 0 disabled
	 * convention in ModMgrUserRequest.
	 */
	@ApiModelProperty(value = "状态(0表示启用，1表示禁用)", required = true)
	private Integer state;

	@ApiModelProperty(value = "路径", required = false)
	private String path;

	/**
	 * A boxed Integer, so an order never set is null, and unboxing it to int would throw
	 * NullPointerException.
	 */
	@ApiModelProperty(value = "排序", required = true)
	private Integer menuOrder;

	@ApiModelProperty(value = "描述", required = true)
	private String description;

	@ApiModelProperty(value = "cssid", required = false)
	private String cssid;

	@ApiModelProperty(value = "接口地址", required = false)
	private String restUrl;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public Long getParentMenuId() {
		return parentMenuId;
	}

	public Integer getState() {
		return state;
	}

	public String getPath() {
		return path;
	}

	public Integer getMenuOrder() {
		return menuOrder;
	}

	public String getDescription() {
		return description;
	}

	public String getCssid() {
		return cssid;
	}

	public String getRestUrl() {
		return restUrl;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setParentMenuId(Long parentMenuId) {
		this.parentMenuId = parentMenuId;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMenuOrder(Integer menuOrder) {
		this.menuOrder = menuOrder;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCssid(String cssid) {
		this.cssid = cssid;
	}

	public void setRestUrl(String restUrl) {
		this.restUrl = restUrl;
	}

}
