/*
 * Filter and sort options for listing a department's storage. It has the same search, status and
 * creation-time fields as the resource list request and adds a sort on used space.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("部门资源列表请求参数")
public class DepStorageInfoRequest {
	@ApiModelProperty("搜索内容")
	private String search;

	@ApiModelProperty("按服务运行状态筛选")
	private Integer status;

	@ApiModelProperty("按创建时间排序0:降序1:升序")
	private Integer timeSort;

	/**
	 * usedSort and timeSort are independent fields. This class sets no rule on which one applies
	 * first when both are sent, and limits neither to 0 or 1.
	 */
	@ApiModelProperty("按已使用排序0:降序1:升序")
	private Integer usedSort;

	public String getSearch() {
		return search;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getTimeSort() {
		return timeSort;
	}

	public Integer getUsedSort() {
		return usedSort;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setTimeSort(Integer timeSort) {
		this.timeSort = timeSort;
	}

	public void setUsedSort(Integer usedSort) {
		this.usedSort = usedSort;
	}
}
