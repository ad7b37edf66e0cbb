/*
 * Describes one version of a managed model. It holds the packaged file name, version serial, size
 * and storage path, and records where the model came from (a training environment or storage
 * management). It also tracks the export status, a remark, a deleted flag, and the creating user
 * and creation time. Like ModelManageModel it is a plain bean, not a ResultResponse, and it has no
 * update timestamp.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("模型版本")
public class ModelManageVersionModel {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("打包文件名")
    private String artifact;

    /**
     * A String, so version ordering is not defined here.
     */
    @ApiModelProperty("版本号")
    private String serial;

    @ApiModelProperty("大小")
    private String size;

    @ApiModelProperty("模型路径")
    private String url;

    /**
     * Read resourceId, resourceName and resourceGuid together with resourceSource, which says
     * whether they name a training environment (0) or a storage-management entry (1).
     */
    @ApiModelProperty("模型来源id")
    private Long resourceId;

    @ApiModelProperty("模型来源：0训练环境，1存储管理")
    private Integer resourceSource;

    @ApiModelProperty("模型来源名称")
    private String resourceName;

    @ApiModelProperty("模型来源ID")
    private String resourceGuid;

    /**
     * Coded -1 for failed, 0 for exporting and 1 for succeeded. setStatus does not reject other
     * values, so readers should treat unknown codes explicitly.
     */
    @ApiModelProperty("导出状态 -1：失败；0：导出中；1：成功")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Coded 0 for usable and 1 for deleted. A record can therefore still be present with deleted
     * set to 1, and readers must check this flag.
     */
    @ApiModelProperty("0可用，1删除")
    private Integer deleted;

    /**
     * The creator is stored only as an id; unlike ModelManageModel there are no username or
     * full-name fields.
     */
    @ApiModelProperty("创建者id")
    private Long userId;

    public Long getId() {
        return id;
    }

    public String getArtifact() {
        return artifact;
    }

    public String getSerial() {
        return serial;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Integer getResourceSource() {
        return resourceSource;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Long getUserId() {
        return userId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceSource(Integer resourceSource) {
        this.resourceSource = resourceSource;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
