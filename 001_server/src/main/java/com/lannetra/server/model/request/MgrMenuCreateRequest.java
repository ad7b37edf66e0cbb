/*
 * Holds the values needed to create a management menu entry: name, level, parent, state, path,
 * order, description, style id and endpoint address. Unlike MgrMenuUpdateRequest it has no id
 * field, and it has no logic beyond plain getters and setters.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MgrMenuCreateRequest", description = "创建后台菜单")
public class MgrMenuCreateRequest {

	@ApiModelProperty(value = "菜单名字", required = true)
	private String name;

	/**
	 * Documented as 1 for a top-level menu and 2 for a second-level menu; nothing limits the
	 * Integer to those two values.
	 */
	@ApiModelProperty(value = "1表示一级菜单，2表示二级菜单", required = true)
	private Integer type;

	/**
	 * Marked optional, so callers may leave it null.
	 */
	@ApiModelProperty(value = "上级菜单id", required = false)
	private Long parentMenuId;

	/**
	 * Marked required, but its values are not documented here; MgrMenuUpdateRequest documents 0 as
	 * enabled and 1 as disabled.
	 */
	@ApiModelProperty(value = "状态", required = true)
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
