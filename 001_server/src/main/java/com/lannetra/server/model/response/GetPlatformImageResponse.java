/*
 * Describes one platform image for the detail view: its name, id, logo, image address, version
 * count, status, creation and update times, and its per-version entries as
 * GetPlatformImageTagsResponse objects. Values are stored and returned as set, and no field is
 * derived from another.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 获取平台镜像详情返回对象
 */
@ApiModel(value = "GetPlatformImageResponse", description = "获取平台镜像详情返回对象")
public class GetPlatformImageResponse {
    // 镜像名称
    @ApiModelProperty(value = "镜像名称")
    private String name;
    //镜像id
    @ApiModelProperty(value = "镜像id")
    private Integer id;
    //图标
    @ApiModelProperty(value = "图标")
    private String logo;
    //镜像地址
    @ApiModelProperty(value = "镜像地址")
    private String image;
    //版本数
    @ApiModelProperty(value = "版本数")
    private Integer tags;
    //状态
    @ApiModelProperty(value = "状态")
    private Boolean status;
    //创建时间
    @ApiModelProperty(value = "创建时间")
    private String created;
    //更新时间
    @ApiModelProperty(value = "更新时间")
    private String updated;
    //版本信息
    @ApiModelProperty(value = "版本信息")
    private List<GetPlatformImageTagsResponse> tagList;

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return image;
    }

    /**
     * tags holds an Integer version count and is set separately from tagList. Nothing keeps it
     * equal to tagList's size, so a client may see the two differ.
     */
    public Integer getTags() {
        return tags;
    }

    /**
     * Status is a boxed Boolean: it is null when unset, and unboxing it then throws.
     */
    public Boolean getStatus() {
        return status;
    }

    /**
     * Times are Strings rather than Dates, so their format is whatever the producer wrote.
     */
    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * tagList has no initializer, so it is null until set, and the getter returns the stored list
     * itself.
     */
    public List<GetPlatformImageTagsResponse> getTagList() {
        return tagList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTags(Integer tags) {
        this.tags = tags;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setTagList(List<GetPlatformImageTagsResponse> tagList) {
        this.tagList = tagList;
    }
}
