/*
 * Describes one version of a dataset, as nested in GetDatasetResponse.versions, with a plain
 * getter and setter per field and Swagger annotations for the API docs. The coded fields status,
 * type and importType each have a companion value field, and the rest carry counts, a creation
 * time and a download URL. No validation or conversion happens here, so unset fields stay null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "GetDatasetVersionResponse", description = "获取数据集详情返回对象")
public class GetDatasetVersionResponse {
    @ApiModelProperty(value = "版本id")
    private Long id;

    @ApiModelProperty(value = "版本")
    private String version;

    /**
     * Coded as -1 failed, 0 in progress, 1 succeeded, the same scheme as the dataset-level status.
     */
    @ApiModelProperty(value = "导入状态 -1:导入失败; 0:导入中; 1:导入成功")
    private Integer status;

    @ApiModelProperty(value = "导入状态 -1:导入失败; 0:导入中; 1:导入成功")
    private String statusValue;

    /**
     * Kept as a String, so any unit or formatting is up to whoever fills it, and it must be parsed
     * before any arithmetic.
     */
    @ApiModelProperty(value = "数据量")
    private String size;

    /**
     * Integer counts, so null means not filled rather than zero.
     */
    @ApiModelProperty(value = "样本数")
    private Integer samples;

    @ApiModelProperty(value = "标签数")
    private Integer labels;

    @ApiModelProperty(value = "类型 0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;

    /**
     * Declared Integer, like type, and carries the same code table in its annotation, so
     * setTypeValue takes a number rather than display text.
     */
    @ApiModelProperty(value = "类型 0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer typeValue;

    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    /**
     * Coded as 0 file storage, 1 local upload; this matches the dataset-level storagePath, which
     * is empty for local imports.
     */
    @ApiModelProperty(value = "导入方式0:文件存储;1:本地上传")
    private Integer importType;

    @ApiModelProperty(value = "导入方式 0:文件存储;1:本地上传")
    private String importTypeValue;

    /**
     * Address used to download this version, per its annotation.
     */
    @ApiModelProperty(value = "下载用到的url")
    private String url;

    public Long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public String getSize() {
        return size;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public Integer getType() {
        return type;
    }

    public Integer getTypeValue() {
        return typeValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getImportType() {
        return importType;
    }

    public String getImportTypeValue() {
        return importTypeValue;
    }

    public String getUrl() {
        return url;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(Integer typeValue) {
        this.typeValue = typeValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setImportType(Integer importType) {
        this.importType = importType;
    }

    public void setImportTypeValue(String importTypeValue) {
        this.importTypeValue = importTypeValue;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
