/*
 * Renames a project by id and sets which storages are mounted into it.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

@ApiModel("编辑项目请求参数")
public class EditProjectRequest {
	@ApiModelProperty(value = "id", required = true)
	@NotNull
	private Long id;

	@ApiModelProperty(value = "项目名称", required = true)
	@NotNull
	private String name;

	/**
	 * Each entry maps a storage id to its mount path. A null map and an empty map are distinct
	 * states, and the handler receives whichever was sent.
	 */
	@ApiModelProperty("挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
	private Map<Long, String> datas;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Map<Long, String> getDatas() {
		return datas;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDatas(Map<Long, String> datas) {
		this.datas = datas;
	}
}
