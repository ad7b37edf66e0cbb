/*
 * Describes one image-repository group for listing: its id, name, visibility, repository count,
 * times, kind, permission, the owner's identity and storage figures. All fields pass through plain
 * getters and setters with no checks, so every code and flag may also be null. The tag list is
 * held as a json-lib JSONArray rather than a typed collection.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import net.sf.json.JSONArray;

@ApiModel("镜像仓库")
public class RepositoryProjectModel {

    @ApiModelProperty("镜像仓库分组id")
    private Long projectId;

    @ApiModelProperty("镜像仓库分组名称")
    private String name;

    /**
     * Boxed Boolean: false private, true public, and null when never set.
     */
    @ApiModelProperty("访问级别(false: private, true: public)")
    private Boolean publicType;

    @ApiModelProperty("镜像仓库数")
    private Integer count;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;

    /**
     * Kind code: 0 runtime environment, 1 custom image.
     */
    @ApiModelProperty("0运行环境，１自定义镜像")
    private Integer type;

    /**
     * Permission code: 0 no access, 1 may be operated on.
     */
    @ApiModelProperty("0没有权限，１可操作")
    private Integer permission;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * 0 if the owner is still a member, 1 if the owner has left.
     */
    @ApiModelProperty("环境归属者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * Stored and returned as the same JSONArray instance, so edits by a caller change this model.
     */
    @ApiModelProperty("0未打标签，1有标签")
    private JSONArray tagList;

    /**
     * used and capacity are strings that already carry their unit, so they suit display; comparing
     * them needs parsing first.
     */
    @ApiModelProperty("已使用存储容量-自带单位")
    private String used;

    @ApiModelProperty("总存储容量-自带单位")
    private String capacity;

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public Boolean getPublicType() {
        return publicType;
    }

    public Integer getCount() {
        return count;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Integer getType() {
        return type;
    }

    public Integer getPermission() {
        return permission;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public JSONArray getTagList() {
        return tagList;
    }

    public String getUsed() {
        return used;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicType(Boolean publicType) {
        this.publicType = publicType;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setPermission(Integer permission) {
        this.permission = permission;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setTagList(JSONArray tagList) {
        this.tagList = tagList;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }
}
