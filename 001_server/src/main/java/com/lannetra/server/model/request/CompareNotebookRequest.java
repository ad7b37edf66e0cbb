/*
 * Names two notebook records to compare by id, an older one and a newer one.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CompareNotebookRequest", description = "notebook版本对比请求对象")
public class CompareNotebookRequest {
	/**
	 * Both ids carry the same Swagger label, so in the generated docs only the field names tell
	 * old from new.
	 */
	@ApiModelProperty("notbookId")
	private Long oldNotebookId;
	@ApiModelProperty("notbookId")
	private Long newNotebookId;

	public Long getOldNotebookId() {
		return oldNotebookId;
	}

	public Long getNewNotebookId() {
		return newNotebookId;
	}

	public void setOldNotebookId(Long oldNotebookId) {
		this.oldNotebookId = oldNotebookId;
	}

	public void setNewNotebookId(Long newNotebookId) {
		this.newNotebookId = newNotebookId;
	}

	

	
}
