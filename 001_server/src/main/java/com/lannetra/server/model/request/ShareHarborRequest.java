package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Request body for sharing one image; id is required and checked by bean validation, ids lists the
 * share targets and may be null or empty.
 */
@ApiModel(value = "ShareHarborRequest", description = "共享镜像")
public class ShareHarborRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@ApiModelProperty(value = "镜像id", required = true)
    @NotNull(message = "msg.storage.id.not.empty")
	private Long id;
	
	/**
	 * Not required, so callers must treat null the same as an empty share list.
	 */
	@ApiModelProperty(value = "共享列表", required = false)
	private List<Long> ids;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the ids
	 */
	public List<Long> getIds() {
		return ids;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @param ids the ids to set
	 */
	public void setIds(List<Long> ids) {
		this.ids = ids;
	}
	

}
