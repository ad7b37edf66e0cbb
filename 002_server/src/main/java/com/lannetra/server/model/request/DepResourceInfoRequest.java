/*
 * Filter and sort options for listing a department's resources: free-text search, a run-status
 * filter and creation-time order. No field is validated here, so each may be null or hold any
 * value, and the query code must handle those cases.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("部门资源列表请求参数")
public class DepResourceInfoRequest {
	@ApiModelProperty("搜索内容")
	private String search;

	@ApiModelProperty("按服务运行状态筛选")
	private Integer status;

	@ApiModelProperty("按创建时间排序0:降序1:升序")
	private Integer timeSort;

	public String getSearch() {
		return search;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getTimeSort() {
		return timeSort;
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
}
