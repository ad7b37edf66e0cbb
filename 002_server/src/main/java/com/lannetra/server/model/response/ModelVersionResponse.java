/*
 * Returns the detail of one model version along with whatever ResultResponse holds. It gathers
 * three groups of values. The first is the version's own identity, status, remark, size and
 * precision. The second is its owner and the model's ID and version labels. The third is its
 * origin, either a source training task and task version or an upload, plus the storage path and
 * access details for the files. There is no logic; each field is a plain value behind a get/set
 * pair, labelled by swagger for the API documentation.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("模型版本详情")
public class ModelVersionResponse extends ResultResponse {
    @ApiModelProperty("版本id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * This is the record's own version label. The modelSequence and modelVersion fields below are
     * labelled model ID and model version, and they are set apart from name and version.
     */
    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("模型ID")
    private String modelSequence;

    @ApiModelProperty("模型版本")
    private String modelVersion;

    /**
     * Precision is text, so any accuracy figure arrives already formatted and is not range-checked
     * here.
     */
    @ApiModelProperty("精度")
    private String precision;

    /**
     * The jobId and jobVersionId point at the source training task and its version. For a jobType
     * of 1, an upload, there is no task to point at, and nothing here requires either field to be
     * set.
     */
    @ApiModelProperty("训练任务id")
    private Long jobId;

    @ApiModelProperty("训练任务版本id")
    private Long jobVersionId;

    /**
     * The jobType uses the same codes as ModelModel's type, 0 for a training task and 1 for an
     * upload, under a different property name.
     */
    @ApiModelProperty("来源类型:0训练任务;1上传")
    private Integer jobType;

    @ApiModelProperty("来源")
    private String source;

    @ApiModelProperty("模型路径")
    private String modelPath;

    /**
     * These three fields describe the storage holding the model path: the storage itself, its
     * access password and its access address. Each one is set separately.
     */
    @ApiModelProperty("存储")
    private String storage;

    @ApiModelProperty("存储访问密码")
    private String storageAccessPwd;

    @ApiModelProperty("存储访问地址")
    private String storageAccessUrl;

    /**
     * Size is text, so any unit it carries is part of the string.
     */
    @ApiModelProperty("大小")
    private String size;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getStatus() {
        return status;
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

    public String getModelSequence() {
        return modelSequence;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getPrecision() {
        return precision;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public Integer getJobType() {
        return jobType;
    }

    public String getSource() {
        return source;
    }

    public String getModelPath() {
        return modelPath;
    }

    public String getStorage() {
        return storage;
    }

    public String getStorageAccessPwd() {
        return storageAccessPwd;
    }

    public String getStorageAccessUrl() {
        return storageAccessUrl;
    }

    public String getSize() {
        return size;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public void setModelSequence(String modelSequence) {
        this.modelSequence = modelSequence;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setStorageAccessPwd(String storageAccessPwd) {
        this.storageAccessPwd = storageAccessPwd;
    }

    public void setStorageAccessUrl(String storageAccessUrl) {
        this.storageAccessUrl = storageAccessUrl;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
