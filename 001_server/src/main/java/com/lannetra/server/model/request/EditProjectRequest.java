/*
 * Holds the id, name and list of data set ids for a project edit, exposed through plain getters
 * and setters with no checks.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class EditProjectRequest {
	
	@ApiModelProperty(value = "id",required = true)
	private Long id;
	@ApiModelProperty(value = "项目名称",required = true)
	private String name;
	/**
	 * Stored as given, so a null list and an empty list both reach readers unchanged, and changes
	 * to the caller's list show here too.
	 */
	@ApiModelProperty(value = "数据集",required = true)
	private List<Long> datas;
	
	public Long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public List<Long> getDatas() {
		return datas;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDatas(List<Long> datas) {
		this.datas = datas;
	}
	

}
