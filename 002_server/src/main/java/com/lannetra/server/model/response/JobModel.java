/*
 * Describes one training job for list or detail output as a mutable bean of nullable fields with
 * plain accessors. Beside identity and ownership it carries run state, timing, cost, resource
 * package and node count, priority, queue position, an error message and TensorBoard state and
 * address. No field is derived from another here, so whoever fills the model must keep related
 * values in step.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("训练任务")
public class JobModel {
    @ApiModelProperty("任务id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * versions is only a count of versions; the versions themselves are listed by JobOriginModel,
     * not here.
     */
    @ApiModelProperty("版本数")
    private Integer versions;

    /**
     * status is a bare Integer code with no mapping in this class, so its meaning lives wherever
     * it is set.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * trainBegin is a Date while trainTime is a preformatted String duration; the duration is not
     * computed from trainBegin here.
     */
    @ApiModelProperty("开始时间")
    private Date trainBegin;

    @ApiModelProperty("训练时长")
    private String trainTime;

    /**
     * price is a boxed Double and may be null, so it must be checked before unboxing or
     * arithmetic.
     */
    @ApiModelProperty("价格")
    private Double price;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * seq is a text identifier kept separate from the numeric id.
     */
    @ApiModelProperty("ID")
    private String seq;

    /**
     * userId, username and fullName are independent fields; none is resolved from another here.
     */
    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * creatorQuited is an Integer flag with two documented values, unchecked here and null until
     * set.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("节点数")
    private Integer replicas;

    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * errorMessage is free text and stays null unless set.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;

    @ApiModelProperty("优先级")
    private Integer jobPriority;

    /**
     * tensorboardState is an Integer code and tensorboard the address; they are set separately, so
     * the address may be present while the state says otherwise.
     */
    @ApiModelProperty("tensorboard状态")
    private Integer tensorboardState;

    @ApiModelProperty("tensorboard地址")
    private String tensorboard;

    /**
     * waitNum is the queue count as a boxed Integer, null until set.
     */
    @ApiModelProperty("排队数")
    private Integer waitNum;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVersions() {
        return versions;
    }

    public Integer getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getTrainBegin() {
        return trainBegin;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public Double getPrice() {
        return price;
    }

    public String getRemark() {
        return remark;
    }

    public String getSeq() {
        return seq;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public Integer getReplicas() {
        return replicas;
    }

    /**
     * Returns the stored PackageInfoModel reference, so changes to it show up in this job model.
     */
    public PackageInfoModel getPack() {
        return pack;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getJobPriority() {
        return jobPriority;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setVersions(Integer versions) {
        this.versions = versions;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setTrainBegin(Date trainBegin) {
        this.trainBegin = trainBegin;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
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
