/*
 * Delivers option settings for the client's selection controls as five opaque strings: node counts
 * for development and for training, purchase durations, model service instance counts, and storage
 * type. The class does not parse or validate them, so their format is set by whatever fills it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @ClassName GetOptionSettingsResponse
 */
@ApiModel(value = "GetOptionSettingsResponse", description = "获取选项设置返回对象")
public class GetOptionSettingsResponse {
    //用于开发环境分布式训练节点数选择
    @ApiModelProperty(value = "用于开发环境分布式训练节点数选择")
    private String nodes;
    //用于模型训练节点数选择
    @ApiModelProperty(value = "用于模型训练节点数选择")
    private String  nodeJobs;
    //购买时长
    @ApiModelProperty(value = "购买时长")
    private String resourceConfig;
    //模型实例数
    @ApiModelProperty(value = "模型实例数")
    private String modelserviceinstanceConfig;
    //存储类型(GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选)
    @ApiModelProperty(value = "存储类型(GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选)")
    private String storageType;

    public String getNodes() {
        return nodes;
    }

    public String getNodeJobs() {
        return nodeJobs;
    }

    public String getResourceConfig() {
        return resourceConfig;
    }

    public String getModelserviceinstanceConfig() {
        return modelserviceinstanceConfig;
    }

    /**
     * Returned as one raw string, so the reader has to do any splitting into storage kinds and
     * their 0/1 flags.
     */
    public String getStorageType() {
        return storageType;
    }

    /**
     * Setters replace the value wholesale with no checks.
     */
    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public void setNodeJobs(String nodeJobs) {
        this.nodeJobs = nodeJobs;
    }

    public void setResourceConfig(String resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

    public void setModelserviceinstanceConfig(String modelserviceinstanceConfig) {
        this.modelserviceinstanceConfig = modelserviceinstanceConfig;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
