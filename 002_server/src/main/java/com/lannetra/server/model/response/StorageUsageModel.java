/*
 * Carries one user's storage figures for a response: who the user is, the allotted capacity and
 * the amount already used, each set and read through plain accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "用户存储使用量")
public class StorageUsageModel {

    @ApiModelProperty(value = "用户id")
    private Long userId;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;

    /**
     * Capacity is in whole gigabytes, so an Integer cannot express a fraction such as 1.5 GB; it
     * is null until set.
     */
    @ApiModelProperty(value = "存储容量大小(GB)")
    private Integer capacity;

    /**
     * Used space is kept as text with no unit fixed here, so comparing it with capacity means
     * parsing it first.
     */
    @ApiModelProperty(value = "存储已用容量大小")
    private String used;

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getUsed() {
        return used;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setUsed(String used) {
        this.used = used;
    }
}
