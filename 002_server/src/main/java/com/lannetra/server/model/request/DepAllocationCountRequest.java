/*
 * Sets how many training environments, training jobs, model services and hyperparameter tuning
 * runs a department may use, optionally within one region. Only groupId carries @NotNull; every
 * count may be left null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("部门更新环境数量配置请求参数")
public class DepAllocationCountRequest {

    @NotNull
    @ApiModelProperty("部门Id")
    private Long groupId;

    /**
     * Optional; nothing here requires a region id.
     */
    @ApiModelProperty("区域id")
    private Long domainId;

    /**
     * -1 means no limit. Because the field is boxed, it can also be null, which stays distinct
     * from both -1 and 0. The same holds for the three counts below.
     */
    @ApiModelProperty("训练环境使用数量，-1不限个数")
    private Integer resourceCount;

    @ApiModelProperty("训练任务使用数量,-1不限个数")
    private Integer jobCount;

    @ApiModelProperty("模型服务使用数量,-1不限个数")
    private Integer modelCount;

    @ApiModelProperty("超参调优使用数量,-1不限个数")
    private Integer automlCount;

    public DepAllocationCountRequest() {
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public Integer getResourceCount() {
        return resourceCount;
    }

    public Integer getJobCount() {
        return jobCount;
    }

    public Integer getModelCount() {
        return modelCount;
    }

    public Integer getAutomlCount() {
        return automlCount;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }

    public void setJobCount(Integer jobCount) {
        this.jobCount = jobCount;
    }

    public void setModelCount(Integer modelCount) {
        this.modelCount = modelCount;
    }

    /**
     * Stores the value as given; nothing here rejects values below -1.
     */
    public void setAutomlCount(Integer automlCount) {
        this.automlCount = automlCount;
    }
}
