/*
 * Describes a storage item offered for mounting: id, name, shared flag, password, web address,
 * capacity and usage, guid, mount path and last update time. It is narrower than StorageModel,
 * with no status, cost or creator fields, and it adds an updatedAt time that StorageModel lacks.
 * Every field is nullable and set independently.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("可挂载存储")
public class StorageMountModel {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("是否共享")
    private Integer shared;

    @ApiModelProperty("访问密码")
    private String password;

    @ApiModelProperty("访问地址")
    private String webUrl;

    /**
     * Capacity and used are both Strings, so working out free space needs both parsed first. For
     * example, 100 minus 40 gives 60.
     */
    @ApiModelProperty("容量(B)")
    private String capacity;

    @ApiModelProperty("已用容量")
    private String used;

    @ApiModelProperty("guid")
    private String guid;

    /**
     * Plain String with no format check, so getMountPath returns whatever path text was set.
     */
    @ApiModelProperty("挂载路径")
    private String mountPath;

    /**
     * The stored Date is returned as the same object, so mutating it changes this model.
     */
    @ApiModelProperty("更新时间")
    private Date updatedAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getShared() {
        return shared;
    }

    public String getPassword() {
        return password;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getUsed() {
        return used;
    }

    public String getGuid() {
        return guid;
    }

    public String getMountPath() {
        return mountPath;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
