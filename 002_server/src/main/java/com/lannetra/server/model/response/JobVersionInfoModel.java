/*
 * Holds the full view of one training-task version: identity, lineage through parentVersion,
 * state, image, configuration, node count, training time, priority, error text, tensorboard
 * details and queue count. It is a flat carrier with no logic. Every field is set and read through
 * a matching get/set pair, and the swagger annotations label each property for the API
 * documentation. Unlike the detail responses here such as JobParamResponse, it does not extend
 * ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("训练任务版本")
public class JobVersionInfoModel {
    @ApiModelProperty("版本id")
    private Long id;

    @ApiModelProperty("guid")
    private String guid;

    /**
     * Both parentVersion and version are stored as strings. Nothing in this class parses them,
     * compares them or checks that the parent exists.
     */
    @ApiModelProperty("父版本")
    private String parentVersion;

    @ApiModelProperty("版本")
    private String version;

    /**
     * Status is a bare Integer code. The values it can take are not defined in this class, and it
     * may be null.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    @ApiModelProperty("节点数")
    private Integer replicas;

    /**
     * The training time is kept as text rather than as a count of seconds, so callers cannot do
     * arithmetic on it without parsing it first.
     */
    @ApiModelProperty("训练时长")
    private String trainTime;

    @ApiModelProperty("优先级")
    private Integer jobPriority;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("错误信息")
    private String errorMessage;

    /**
     * The tensorboard state is an Integer code separate from status. The tensorboard field holds
     * the address as text.
     */
    @ApiModelProperty("tensorboard状态")
    private Integer tensorboardState;

    @ApiModelProperty("tensorboard地址")
    private String tensorboard;

    /**
     * The queue count for this version is stored exactly as set. It is a plain Integer that may be
     * null and is not range-checked.
     */
    @ApiModelProperty("排队数")
    private Integer waitNum;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getParentVersion() {
        return parentVersion;
    }

    public String getVersion() {
        return version;
    }

    public Integer getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getTensorboardState() {
        return tensorboardState;
    }

    public String getTensorboard() {
        return tensorboard;
    }

    public Integer getWaitNum() {
        return waitNum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setParentVersion(String parentVersion) {
        this.parentVersion = parentVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public void setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setTensorboardState(Integer tensorboardState) {
        this.tensorboardState = tensorboardState;
    }

    public void setTensorboard(String tensorboard) {
        this.tensorboard = tensorboard;
    }

    public void setWaitNum(Integer waitNum) {
        this.waitNum = waitNum;
    }
}
