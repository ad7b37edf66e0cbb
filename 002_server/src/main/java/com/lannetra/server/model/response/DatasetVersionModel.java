/*
 * Describes one version of a dataset for a version list: its id and label, import status, size,
 * sample and label counts, media type, creation time, how it was imported, and a download URL. It
 * is a standalone bean that does not extend ResultResponse, and unlike the other models here it
 * has no ApiModel annotation.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class DatasetVersionModel {

    @ApiModelProperty("版本id")
    private Long id;
    @ApiModelProperty("版本")
    private String version;
    /**
     * The status codes match those in DatasetModel, and the field is null until set.
     */
    @ApiModelProperty("导入状态 -1:导入失败; 0:导入中; 1:导入成功")
    private Integer status;
    /**
     * size is a String, so it can hold a formatted value with a unit rather than a raw number;
     * nothing in this class computes it.
     */
    @ApiModelProperty("数据量")
    private String size;
    @ApiModelProperty("样本数")
    private Integer samples;
    @ApiModelProperty("标签数")
    private Integer labels;
    @ApiModelProperty("类型 0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;
    /**
     * The setter and getter share the same Date instance, so later changes to that Date show up
     * here.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;
    /**
     * Only 0 and 1 are documented, and other values are accepted without a check.
     */
    @ApiModelProperty("导入方式0:文件存储;1:本地")
    private Integer importType;
    /**
     * The url is stored exactly as given, and nothing here builds or checks it.
     */
    @ApiModelProperty("下载用到的url")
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

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getImportType() {
        return importType;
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

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setImportType(Integer importType) {
        this.importType = importType;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
