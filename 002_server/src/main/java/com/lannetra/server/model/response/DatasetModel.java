/*
 * Summarises one dataset version for a listing. It holds the ids and labels, the import status and
 * media type codes, the sample and label counts, the creation time, the creator's username and
 * full name, and an error message. It does not extend ResultResponse, so it carries none of those
 * result fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("数据集")
public class DatasetModel {
    /**
     * The annotation marks this as a version id, so it names one version rather than the dataset
     * as a whole.
     */
    @ApiModelProperty("版本id")
    private Long id;
    @ApiModelProperty("名称")
    private String name;
    @ApiModelProperty("sequence")
    private String sequence;
    @ApiModelProperty("版本号")
    private String version;
    /**
     * Every field is boxed, so an unset status, type or count is null rather than 0, and callers
     * must check for null before switching on a code.
     */
    @ApiModelProperty("导入状态: -1 导入失败 0 导入中 1 导入成功")
    private Integer status;
    /**
     * The type codes 0 to 4 match those used in DatasetVersionModel.
     */
    @ApiModelProperty("0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;
    /**
     * samples and labels are stored as given, with no check against negative values.
     */
    @ApiModelProperty("样本数")
    private Integer samples;
    @ApiModelProperty("标签数")
    private Integer labels;
    /**
     * java.util.Date is mutable and the getter returns the stored instance, so changing it after
     * getCreatedAt also changes this object.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;
    @ApiModelProperty("用户名")
    private String username;
    @ApiModelProperty("姓名")
    private String fullName;
    /**
     * errorMessage is separate from status, and nothing here clears it when the status changes.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSequence() {
        return sequence;
    }

    public String getVersion() {
        return version;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getType() {
        return type;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
