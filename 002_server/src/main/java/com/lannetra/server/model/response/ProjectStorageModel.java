/*
 * Describes one storage volume attached to a project: its size, usage, lifecycle timestamps,
 * state, creator and where it is mounted. Fields are set and read through plain accessors with no
 * checks or conversions.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("项目数据集")
public class ProjectStorageModel {
    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Capacity is a whole number while used is a string, so the two cannot be compared directly
     * without parsing used.
     */
    @ApiModelProperty("存储容量大小")
    private Integer capacity;

    @ApiModelProperty("存储已用容量大小")
    private String used;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    /**
     * State codes: -9 insufficient system resources, -1 error, 0 being created, 1 normal; any
     * other Integer is stored without complaint.
     */
    @ApiModelProperty("状态-9:系统资源不足 -1：异常 0：创建中 1：正常")
    private Integer status;

    @ApiModelProperty("guid")
    private String guid;

    /**
     * Numeric id of the creating user, not a username string as other response models carry.
     */
    @ApiModelProperty("创建者id")
    private Long userId;

    @ApiModelProperty("挂载路径")
    private String mountPath;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getUsed() {
        return used;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Integer getStatus() {
        return status;
    }

    public String getGuid() {
        return guid;
    }

    public Long getUserId() {
        return userId;
    }

    public String getMountPath() {
        return mountPath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }
}
