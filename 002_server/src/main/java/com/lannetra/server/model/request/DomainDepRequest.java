/*
 * Picks one department within one region for a resource configuration detail lookup.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("部门资源配置详情请求参数")
public class DomainDepRequest {

    @ApiModelProperty(value = "区域id", required = true)
    private Long domainId;

    @ApiModelProperty(value = "部门id", required = true)
    private Long depId;

	public Long getDomainId() {
		return domainId;
	}

	public Long getDepId() {
		return depId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public void setDepId(Long depId) {
		this.depId = depId;
	}

}
