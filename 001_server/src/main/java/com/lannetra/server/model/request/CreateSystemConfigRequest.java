/*
 * Carries a named environment variable to create, with its value, an optional description and an
 * optional encryption flag.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CreateSystemConfigRequest", description = "创建环境变量请求对象")
public class CreateSystemConfigRequest extends PageDtoRequest {
	/**
	 * Fixes the serialization version so that, wherever instances are serialized, compatible field
	 * changes do not break reading earlier copies.
	 */
	private static final long serialVersionUID = 1L;
	@ApiModelProperty(value = "环境变量名称", required = true)
	private String configName;
	@ApiModelProperty(value = "环境变量值", required = true)
	private String configValue;
	@ApiModelProperty(value = "描述", required = false)
	private String remark;
	@ApiModelProperty(value = "是否加密", required = false)
	private Boolean encrypt;

	public String getConfigName() {
		return configName;
	}

	public String getConfigValue() {
		return configValue;
	}

	public String getRemark() {
		return remark;
	}

	public Boolean getEncrypt() {
		return encrypt;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}

	

}
