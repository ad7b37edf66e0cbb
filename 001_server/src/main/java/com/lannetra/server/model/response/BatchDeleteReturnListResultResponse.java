package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 类名称：BatchDeleteReturnListResultResponse <br>
 * 类描述：批量删除返回对象 <br>
 */
@ApiModel(value = "BatchDeleteReturnListResultResponse", description = "批量删除返回对象")
public class BatchDeleteReturnListResultResponse extends ResultResponse {
	
	/**
	 * Batch delete result that also tells the client whether a list is returned.
	 */
	private static final long serialVersionUID = 1L;
	
	@ApiModelProperty("删除失败的编号")
	private List<Long> errorIds;
	/**
	 * Boxed Boolean, so a null value is distinct from false; the accessor is getIsReturnList.
	 */
	@ApiModelProperty("是否返回列表")
	private Boolean isReturnList;
	
	public BatchDeleteReturnListResultResponse(){}

	/**
	 * @return the errorIds
	 */
	public List<Long> getErrorIds() {
		return errorIds;
	}

	/**
	 * @return the isReturnList
	 */
	public Boolean getIsReturnList() {
		return isReturnList;
	}

	/**
	 * @param errorIds the errorIds to set
	 */
	public void setErrorIds(List<Long> errorIds) {
		this.errorIds = errorIds;
	}

	/**
	 * @param isReturnList the isReturnList to set
	 */
	public void setIsReturnList(Boolean isReturnList) {
		this.isReturnList = isReturnList;
	}
	

}
