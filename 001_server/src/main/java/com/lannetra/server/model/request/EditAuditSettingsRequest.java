/*
 * Updates two audit settings, user review and resource review, each sent as a record id paired
 * with a new value string. Every field is optional, so a request may change one setting and leave
 * the other pair null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EditAuditSettingsRequest", description = "修改审核设置请求对象")
public class EditAuditSettingsRequest {
    @ApiModelProperty(value = "用户审核状态id", required = false)
    private Long userAuditId;
    @ApiModelProperty(value = "用户审核状态", required = false)
    private String userAudit;
    @ApiModelProperty(value = "资源审核状态id", required = false)
    private Long resourceAuditId;
    @ApiModelProperty(value = "资源审核状态", required = false)
    private String resourceAudit;

    public Long getUserAuditId() {
	return userAuditId;
    }

    public String getUserAudit() {
	return userAudit;
    }

    public Long getResourceAuditId() {
	return resourceAuditId;
    }

    public String getResourceAudit() {
	return resourceAudit;
    }

    public void setUserAuditId(Long userAuditId) {
	this.userAuditId = userAuditId;
    }

    public void setUserAudit(String userAudit) {
	this.userAudit = userAudit;
    }

    public void setResourceAuditId(Long resourceAuditId) {
	this.resourceAuditId = resourceAuditId;
    }

    public void setResourceAudit(String resourceAudit) {
	this.resourceAudit = resourceAudit;
    }

}
