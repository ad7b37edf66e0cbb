/*
 * Describes an edit of one system configuration entry by id, name, value, remark and encryption
 * flag. It extends PageDtoRequest, so it also carries whatever that parent defines.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EditSystemConfigRequest", description = "编辑环境变量请求对象")
public class EditSystemConfigRequest extends PageDtoRequest{
	/**
	 * A fixed serialization version id, so the declared version does not change when fields are
	 * added or removed.
	 */
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "环境变量ID", required = true)
	private Long id;

	@ApiModelProperty(value = "环境变量名称", required = true)
	private String configName;

	@ApiModelProperty(value = "环境变量值", required = true)
	private String configValue;

	@ApiModelProperty(value = "描述", required = false)
	private String remark;

	/**
	 * A Boolean, so a flag never set is null rather than false, and readers must decide how to
	 * treat that case.
	 */
	@ApiModelProperty(value = "是否加密", required = false)
	private Boolean encrypt;

	public Long getId() {
		return id;
	}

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

	public void setId(Long id) {
		this.id = id;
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
