/*
 * Holds an audit decision for a resource: the record id, a status code, and an optional remark
 * used when the resource is rejected.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AuditResourceRequest", description = "审核AI开发环境请求对象")
public class AuditResourceRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;
    @ApiModelProperty(value = "0表示通过,1表示不通过", required = true)
    private Integer status;
    @ApiModelProperty(value = "审核不通过备注", required = false)
    private String remark;

    public Long getId() {
	return id;
    }

    public Integer getStatus() {
	return status;
    }

    public String getRemark() {
	return remark;
    }

    public void setId(Long id) {
	this.id = id;
    }

    public void setStatus(Integer status) {
	this.status = status;
    }

    public void setRemark(String remark) {
	this.remark = remark;
    }

}
