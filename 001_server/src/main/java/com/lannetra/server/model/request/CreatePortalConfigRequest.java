/*
 * Input for a new portal site entry: a name, logo, link and description, a parent id for nesting,
 * a coming-soon flag and an enabled flag.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CreatePortalConfigRequest", description = "新建门户网站请求对象")
public class CreatePortalConfigRequest {
    @ApiModelProperty(value = "名称", required = true)
    private String name;
    @ApiModelProperty(value = "logo图片")
    private Object logoUrl;
    @ApiModelProperty(value = "链接地址")
    private String url;
    @ApiModelProperty(value = "描述")
    private String remark;
    @ApiModelProperty(value = "父id")
    private Long parentid;
    @ApiModelProperty(value = "false表示没有敬请期待，true表示有敬请期待")
    private Boolean expect;
    @ApiModelProperty(value = "状态　true启用,false禁用", required = true)
    private Boolean status = false;

    public String getName() {
	return name;
    }

    public Object getLogoUrl() {
	return logoUrl;
    }

    public String getUrl() {
	return url;
    }

    public String getRemark() {
	return remark;
    }

    public Long getParentid() {
	return parentid;
    }

    public Boolean getExpect() {
	return expect;
    }

    public Boolean getStatus() {
	return status;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setLogoUrl(Object logoUrl) {
	this.logoUrl = logoUrl;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    public void setRemark(String remark) {
	this.remark = remark;
    }

    public void setParentid(Long parentid) {
	this.parentid = parentid;
    }

    public void setExpect(Boolean expect) {
	this.expect = expect;
    }

    public void setStatus(Boolean status) {
	this.status = status;
    }

}
