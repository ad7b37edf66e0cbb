/*
 * A short form of a training-task version holding only its id, its parent and own version labels,
 * its creation time, its node count and its configuration. These are read and written through
 * plain get/set pairs, with swagger labels for the API docs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("训练任务版本")
public class JobVersionModel {
    @ApiModelProperty("版本id")
    private Long id;

    /**
     * Versions are kept as strings, so the parent label links two versions by text only. Nothing
     * here checks that the parent exists.
     */
    @ApiModelProperty("父版本")
    private String parentVersion;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * The node count is an Integer with no range check, so zero, negative or null values pass
     * through unchanged.
     */
    @ApiModelProperty("节点数")
    private Integer replicas;

    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    public Long getId() {
        return id;
    }

    public String getParentVersion() {
        return parentVersion;
    }

    public String getVersion() {
        return version;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentVersion(String parentVersion) {
        this.parentVersion = parentVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }
}
