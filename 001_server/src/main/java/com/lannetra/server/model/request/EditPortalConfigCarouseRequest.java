/*
 * Carries the fields of a carousel entry edit as a plain bean: values go in through the setters
 * and come back out through the matching getters, with no logic or checks in between. Every field
 * is a wrapper or reference type, so any value never set stays null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EditPortalConfigCarouseRequest", description = "轮播图编辑保存请求对象")
public class EditPortalConfigCarouseRequest {

	/**
	 * required = true only marks the field in the generated Swagger docs; nothing in this class
	 * rejects a null id.
	 */
	@ApiModelProperty(value = "编号", required = true)
	private Long id;

	@ApiModelProperty(value = "名称", required = false)
	private String name;

	/**
	 * Typed as Object, so any value can be stored, and readers must inspect or cast it before use.
	 */
	@ApiModelProperty(value = "图片地址", required = false)
	private Object logoUrl;

	@ApiModelProperty(value = "连接地址", required = false)
	private String url;

	@ApiModelProperty(value = "描述", required = false)
	private String remark;

	@ApiModelProperty(value = "状态　true启用,false禁用", required = false)
	private String status;

	@ApiModelProperty(value = "排序", required = false)
	private Integer order;

	@ApiModelProperty(value = "false表示没有敬请期待，true表示有敬请期待")
	private Boolean expect;

	@ApiModelProperty(value = "更新短信模板平台名称")
	private Boolean isCreateTemplate;

	public Long getId() {
		return id;
	}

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

	public String getStatus() {
		return status;
	}

	public Integer getOrder() {
		return order;
	}

	public Boolean getExpect() {
		return expect;
	}

	/**
	 * Named getIsCreateTemplate rather than isCreateTemplate, so the bean property these accessors
	 * expose is isCreateTemplate.
	 */
	public Boolean getIsCreateTemplate() {
		return isCreateTemplate;
	}

	public void setId(Long id) {
		this.id = id;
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

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public void setExpect(Boolean expect) {
		this.expect = expect;
	}

	public void setIsCreateTemplate(Boolean isCreateTemplate) {
		this.isCreateTemplate = isCreateTemplate;
	}

}
