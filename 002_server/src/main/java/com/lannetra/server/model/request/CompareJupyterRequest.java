/*
 * Names two notebook versions by id so they can be compared, one as the older side and one as the
 * newer.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("版本对比请求参数")
public class CompareJupyterRequest {

    /**
     * Both ids share the same documentation label, so only the field name tells which side each
     * one is. Nothing constrains them, so either may be null.
     */
    @ApiModelProperty("版本Id")
    private Long oldNotebookId;

    @ApiModelProperty("版本Id")
    private Long newNotebookId;

    public CompareJupyterRequest() {
    }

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
