/*
 * Carries a dataset to create, or a new version of an existing one: name, remark, data type,
 * storage location, version label, identifier, and optional sample and label counts. The id is
 * passed only when adding a version. name, type, version and seq carry @NotNull, checked only on
 * validation.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * 创建数据集接口
 */
@ApiModel("创建数据集请求参数")
public class DatasetCreateRequest {

    @ApiModelProperty("数据集id, 新增版本时传")
    private Long id;

    @ApiModelProperty(value = "名称", required = true)
    @NotNull
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    @NotNull
    @ApiModelProperty("0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;

    /**
     * Written as storage id, a colon, then the path picked in the storage manager; for example,
     * 3:/data/train means path /data/train on storage 3.
     */
    @ApiModelProperty("所在存储目录:格式 id:/path, path为存储管理工具选中路径")
    private String storagePath;

    @NotNull
    @ApiModelProperty("版本")
    private String version;

    @NotNull
    @ApiModelProperty("数据集标识")
    private String seq;

    /**
     * Both counts are boxed and unconstrained, so null means "not supplied" rather than zero.
     */
    @ApiModelProperty("样本数")
    private Integer samples;

    @ApiModelProperty("标签数")
    private Integer labels;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getType() {
        return type;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getVersion() {
        return version;
    }

    public String getSeq() {
        return seq;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }
}
