/*
 * Summarizes one model service for list-style results. It covers identity (id, seq, name), access
 * details (token, url, host, inference name and mode), runtime state (status, instance count,
 * duration, remaining time, call counts, error message), billing (unit cost, package) and creator
 * details. Each field is an independent nullable value set and read through plain accessors, and
 * no method derives one field from another. Several figures that look numeric, namely duration,
 * restTime and callState, are carried as preformatted Strings, so any arithmetic on them needs
 * parsing first.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("模型服务")
public class ServiceModel {
    @ApiModelProperty("服务id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Nullable Integer code. The valid codes are not defined in this class, and setInputType
     * accepts any value.
     */
    @ApiModelProperty("输入类型")
    private Integer inputType;

    @ApiModelProperty("token")
    private String token;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("访问地址")
    private String url;

    /**
     * Numeric mode code that goes with the inference name below. The two are set separately, so a
     * caller that changes one must keep the other consistent.
     */
    @ApiModelProperty("推理方式")
    private Integer inferenceMode;

    @ApiModelProperty("推理服务名")
    private String inference;

    @ApiModelProperty("host")
    private String host;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Held by reference, so the PackageInfoModel returned by getPack is the same object that was
     * set.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * Documented as the unit price, not a total. No method here multiplies it by instance or by
     * time.
     */
    @ApiModelProperty("单价")
    private Double cost;

    @ApiModelProperty("实例数")
    private Integer instance;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Documented as the displayed ID and separate from the numeric id above. No code here links
     * the two.
     */
    @ApiModelProperty("ID")
    private String seq;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Documented as 0 when the creator has not quit and 1 when they have. As an Integer it may
     * also be null, and setCreatorQuited accepts any value.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * A single String documented as successful over total calls, so both counts travel as text and
     * must be parsed before they can be compared.
     */
    @ApiModelProperty("调用成功/总次数")
    private String callState;

    /**
     * Preformatted text rather than a number, so its unit and layout depend on whoever sets it.
     * The same applies to restTime below.
     */
    @ApiModelProperty("运行时长")
    private String duration;

    @ApiModelProperty("剩余时间")
    private String restTime;

    /**
     * Nullable, and nothing here ties it to status, so a non-null message can sit beside any
     * status code.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getInputType() {
        return inputType;
    }

    public String getToken() {
        return token;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public Integer getInferenceMode() {
        return inferenceMode;
    }

    public String getInference() {
        return inference;
    }

    public String getHost() {
        return host;
    }

    public Integer getStatus() {
        return status;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Double getCost() {
        return cost;
    }

    public Integer getInstance() {
        return instance;
    }

    public Date getCreatedAt() {
        return createdAt;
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

    public String getCallState() {
        return callState;
    }

    public String getDuration() {
        return duration;
    }

    public String getRestTime() {
        return restTime;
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

    public void setInputType(Integer inputType) {
        this.inputType = inputType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setInferenceMode(Integer inferenceMode) {
        this.inferenceMode = inferenceMode;
    }

    public void setInference(String inference) {
        this.inference = inference;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setRestTime(String restTime) {
        this.restTime = restTime;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
