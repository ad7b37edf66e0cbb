/*
 * Adds experiment list filters to the paging fields inherited from PageRequest: run status,
 * creation-time order and a user id.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("试验列表筛选")
public class ExperimentSortPageRequest extends PageRequest {

	/**
	 * -1 is a real status here (failed), so only null can mean that no status filter was given.
	 */
	@ApiModelProperty("按运行状态筛选 -1:失败 0:创建中 1:运行中 2:成功")
	private Integer status;

	@ApiModelProperty("按创建时间排序0:降序1:升序")
	private Integer timeSort;

	@ApiModelProperty("用户筛选")
	private Long userId;

	public Integer getStatus() {
		return status;
	}

	public Integer getTimeSort() {
		return timeSort;
	}

	public Long getUserId() {
		return userId;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setTimeSort(Integer timeSort) {
		this.timeSort = timeSort;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
