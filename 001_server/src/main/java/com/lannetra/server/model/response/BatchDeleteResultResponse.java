/*
 * Extends the shared result response with the ids whose deletion failed during a batch delete.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 类名称：BatchDeleteResultResponse <br>
 * 类描述：批量删除返回对象 <br>
 */
@ApiModel(value = "BatchDeleteResultResponse", description = "批量删除返回对象")
public class BatchDeleteResultResponse extends ResultResponse {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as null because the no-arg constructor does not initialise it, so readers must handle
	 * null as well as an empty list.
	 */
	@ApiModelProperty("删除失败的编号")
	private List<Long> errorIds;
	public BatchDeleteResultResponse(){}
	public List<Long> getErrorIds() {
		return errorIds;
	}
	public void setErrorIds(List<Long> errorIds) {
		this.errorIds = errorIds;
	}
	

}
