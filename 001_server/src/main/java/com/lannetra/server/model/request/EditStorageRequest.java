/*
 * Carries a storage service edit of id, name, capacity and password, read and written through
 * plain accessors with no logic.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EditStorageRequest", description = "存储服务编辑")
public class EditStorageRequest {
	
	@ApiModelProperty(value = "编号", required = true)
	private Long id;
	
	@ApiModelProperty(value = "存储名称", required = true)
	private String name;
	
	/**
	 * A Double, so fractional sizes are allowed, and a size never set stays null.
	 */
	@ApiModelProperty(value = "存储大小", required = false)
	private Double capacity;
	
	/**
	 * The password is held as the String it was set with; this class applies no transformation to
	 * it.
	 */
	@ApiModelProperty(value = "密码", required = false)
	private String pwd;
	
	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Double getCapacity() {
		return capacity;
	}
	
	public String getPwd() {
		return pwd;
	}


	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCapacity(Double capacity) {
		this.capacity = capacity;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	
}
