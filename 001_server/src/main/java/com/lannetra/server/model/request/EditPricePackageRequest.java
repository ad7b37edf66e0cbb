/*
 * Holds the settings for editing one price package, passed through plain getters and setters with
 * no checks; fields never set stay null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "EditPricePackageRequest", description = "套餐保存请求列表对象")
public class EditPricePackageRequest {
	
	@ApiModelProperty(value = "编号", required = true)
	private Long id;
	
	/**
	 * The docs give 0 for manual and 1 for automatic review; the Integer type itself accepts any
	 * number or null.
	 */
	@ApiModelProperty(value = "是否自动审核 0手动,1自动", required = true)
	private Integer autoCheck;
	
	@ApiModelProperty(value = "排序")
	private Integer orders;
	
	/**
	 * The accessors keep the underscore, so the bean property name is sync_resource; the docs mark
	 * 1 as sync.
	 */
	@ApiModelProperty(value = "开发环境套餐同步(1表示同步)", required = false)
	private Integer sync_resource;
	
	@ApiModelProperty(value = "开发环境套餐同步(1表示同步)", required = false)
	private List<Long> orgIds;
	
	/**
	 * A Boolean, so null is possible alongside true and false, and readers must handle all three.
	 */
	@ApiModelProperty(value = "套餐是否为全部组织")
	private Boolean isAllOrg;
	
	public Long getId() {
		return id;
	}
	public Integer getAutoCheck() {
		return autoCheck;
	}
	public Integer getOrders() {
		return orders;
	}
	public Integer getSync_resource() {
		return sync_resource;
	}
	public List<Long> getOrgIds() {
		return orgIds;
	}
	public Boolean getIsAllOrg() {
		return isAllOrg;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setAutoCheck(Integer autoCheck) {
		this.autoCheck = autoCheck;
	}
	public void setOrders(Integer orders) {
		this.orders = orders;
	}
	public void setSync_resource(Integer sync_resource) {
		this.sync_resource = sync_resource;
	}
	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}
	public void setIsAllOrg(Boolean isAllOrg) {
		this.isAllOrg = isAllOrg;
	}

}
