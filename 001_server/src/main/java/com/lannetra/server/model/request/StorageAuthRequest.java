package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * One entry of a storage share list; both fields are optional, so either may be null.
 */
@ApiModel(value = "StorageAuthRequest", description = "部门权限")
public class StorageAuthRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@ApiModelProperty(value = "id", required = false)
	private Long id;
	
	/**
	 * Carried as a nullable Integer, so an absent value stays distinct from zero.
	 */
	@ApiModelProperty(value = "rw", required = false)
	private Integer rw;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the rw
	 */
	public Integer getRw() {
		return rw;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @param rw the rw to set
	 */
	public void setRw(Integer rw) {
		this.rw = rw;
	}
	

}
