/*
 * Request body for editing option settings such as node counts, purchase duration, model service
 * instance counts and storage types. Every value is a String, and each accessor is hand-written.
 * Fields marked required are only documented that way in Swagger, because no validation annotation
 * enforces them.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 选项设置编辑请求对象
 */
@ApiModel(value = "EditOptionSettingRequest", description = "选项设置编辑请求对象")
public class EditOptionSettingRequest {
    /**
     * Kept as a String even though it holds a count, so any parsing into a number happens outside
     * this object.
     */
    @ApiModelProperty(value = "节点数", required = true)
    private String nodes;
    @ApiModelProperty(value = "节点数", required = true)
    private String nodeJobs;
    @ApiModelProperty(value = "购买时长", required = true)
    private String resourceConfig;
    @ApiModelProperty(value = "模型服务实例数", required = true)
    private String modelserviceinstanceConfig;

    /**
     * A single string carries two flags, GFS for file storage and CEPH for block storage, each 1
     * when ticked and 0 when not; this class does not parse or check that format.
     */
    @ApiModelProperty("存储类型(GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选)")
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

    public String getStorageType() {
        return storageType;
    }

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
