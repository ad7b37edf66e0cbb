/*
 * Carries the fields for adding a domain: a required name, a type code, an open flag and a list of
 * configuration entries. It exposes them through plain getters and setters for request binding and
 * Swagger documentation.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.model.response.BaseDomainResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "AddDomainRequest", description = "添加区域请求对象")
public class AddDomainRequest{

	@NotNull(message = "msg.domain.name.empty")
	private String name;

	@ApiModelProperty(value = "0表示公开,1表示关闭", required = true)
	private Integer type;

	@ApiModelProperty("0开放，１关闭")
	private Integer isOpen;
	@ApiModelProperty(value = "区域配置信息", required = true)
	private List<BaseDomainResponse> configs = new ArrayList<>();


	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public Integer getIsOpen() {
		return isOpen;
	}

	public List<BaseDomainResponse> getConfigs() {
		return configs;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setIsOpen(Integer isOpen) {
		this.isOpen = isOpen;
	}

	public void setConfigs(List<BaseDomainResponse> configs) {
		this.configs = configs;
	}
}
