/*
 * Describes one container image for API output as a mutable bean. It carries the owning
 * image-repository id and name, the image name, a permission code, creation and update times, the
 * owner, an address, a description and the list of its tag details. Every field is independent and
 * nullable, and no value is checked or derived here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("镜像")
public class ImageModel {
    @ApiModelProperty("镜像仓库id")
    private Long projectId;

    @ApiModelProperty("镜像仓库名称")
    private String projectName;

    @ApiModelProperty("镜像名称")
    private String name;

    /**
     * permission is an Integer code with two documented values; the class does not enforce them,
     * so null or other numbers pass through.
     */
    @ApiModelProperty("是否有权限:0否;1是")
    private Integer permission;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;

    /**
     * userName and fullName are set separately; nothing here looks one up from the other.
     */
    @ApiModelProperty("用户名")
    private String userName;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * address is stored as given; it is not built from projectName and name here, so the caller
     * must keep them consistent.
     */
    @ApiModelProperty("镜像地址")
    private String address;

    @ApiModelProperty("描述")
    private String description;

    /**
     * tagList holds ImageTagInfoModel entries for each tag; the getter returns and the setter
     * stores the same list reference, so outside edits change this model.
     */
    @ApiModelProperty("版本列表")
    private List<ImageTagInfoModel> tagList;

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getName() {
        return name;
    }

    public Integer getPermission() {
        return permission;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Returns the stored Date object, which is mutable, so a caller changing it alters this model.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public List<ImageTagInfoModel> getTagList() {
        return tagList;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermission(Integer permission) {
        this.permission = permission;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTagList(List<ImageTagInfoModel> tagList) {
        this.tagList = tagList;
    }
}
