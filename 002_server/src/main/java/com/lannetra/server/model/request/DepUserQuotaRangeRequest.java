/*
 * Identifies the team, member and region whose quota range is requested. All three fields are
 * @NotNull, so once validation runs each is guaranteed to be present.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("成员资源配额请求参数")
public class DepUserQuotaRangeRequest {
    @NotNull
    @ApiModelProperty("团队Id")
    private Long groupId;
    @NotNull
    @ApiModelProperty("成员Id")
    private Long userId;

    /**
     * domainId is required here, while the quota-setting requests leave it optional.
     */
    @NotNull
    @ApiModelProperty("区域id")
    private Long domainId;

	public Long getGroupId() {
		return groupId;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}
    
}
