/*
 * Represents one deployment record of a service: which model and version were deployed, how many
 * instances, when, with what status and which package configuration. It is a plain holder with
 * paired getters and setters and no derived values. The code that builds a record must set every
 * field it wants reported.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("服务部署记录")
public class ServiceDeployRecordModel {
    @ApiModelProperty("模型名称")
    private String modelName;

    @ApiModelProperty("模型id")
    private Long modelId;

    @ApiModelProperty("模型版本")
    private String modelVersion;

    @ApiModelProperty("模型版本id")
    private Long modelVersionId;

    /**
     * Nullable instance count with no lower bound enforced, so zero or negative values pass
     * through setInstance unchanged.
     */
    @ApiModelProperty("实例数")
    private Integer instance;

    /**
     * getCreateAt returns the stored Date object itself, so a caller that mutates it alters this
     * record.
     */
    @ApiModelProperty("部署时间")
    private Date createAt;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Held by reference, so the object returned by getPack is the same one passed to setPack.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    public String getModelName() {
        return modelName;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public Long getModelVersionId() {
        return modelVersionId;
    }

    public Integer getInstance() {
        return instance;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public Integer getStatus() {
        return status;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setModelVersionId(Long modelVersionId) {
        this.modelVersionId = modelVersionId;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }
}
