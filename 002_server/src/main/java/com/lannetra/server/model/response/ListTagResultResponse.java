/*
 * Response body for an image's version (tag) list. It pairs a list of tag entries, whose type the
 * caller chooses, with metadata about the image itself: name, owning group, tag count, creation
 * and update times, the owner's username and full name, and a description. It extends
 * ResultResponse and only stores values through getters and setters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("镜像版本列表")
public class ListTagResultResponse<T> extends ResultResponse {

	@ApiModelProperty("镜像版本")
    private List<T> list;

	@ApiModelProperty("镜像名称")
    private String imageName;

	@ApiModelProperty("所属分组")
    private String projectName;

	/**
	 * Set independently of list; nothing here keeps it equal to list.size(), so the code filling
	 * the response must set both.
	 */
	@ApiModelProperty("版本数")
    private Integer tagCount;

    /**
     * Both Date fields keep the very object passed to their setters, so later changes to that Date
     * by the caller show through in this response.
     */
    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;

	@ApiModelProperty("用户名")
    private String username;

	@ApiModelProperty("姓名")
    private String fullName;

	@ApiModelProperty("描述")
    private String description;

    public List<T> getList() {
        return list;
    }

    public String getImageName() {
        return imageName;
    }

    public String getProjectName() {
        return projectName;
    }

    public Integer getTagCount() {
        return tagCount;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDescription() {
        return description;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setTagCount(Integer tagCount) {
        this.tagCount = tagCount;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
