/*
 * Carries a request to share one storage item, made of a required id and an optional list of
 * StorageAuthRequest entries that each pair an id with an rw value.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "ShareStorageRequest", description = "共享存储")
public class ShareStorageRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@ApiModelProperty(value = "存储id", required = true)
    @NotNull(message = "msg.storage.id.not.empty")
	private Long id;
	
	/**
	 * No validation constraint sits on this list, so callers must handle it being null or empty.
	 */
	@ApiModelProperty(value = "共享列表", required = false)
	private List<StorageAuthRequest> authlist;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the authlist
	 */
	public List<StorageAuthRequest> getAuthlist() {
		return authlist;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @param authlist the authlist to set
	 */
	public void setAuthlist(List<StorageAuthRequest> authlist) {
		this.authlist = authlist;
	}
	

}
