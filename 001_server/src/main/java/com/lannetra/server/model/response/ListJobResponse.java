/*
 * Holds one row of a model training job list, with raw codes stored beside display text: free with
 * freeZh_cn, status with statusZh_cn, and replicas with replicasZh_cn. The bean has no logic, so
 * whoever builds it must fill each pair; setting a code never updates its text. Beyond those pairs
 * it carries package, team, organization, image, version and queue details, each returned
 * unchanged by its getter.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListJobResponse", description = "Ai模型训练列表")
public class ListJobResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "guid")
    private String guid;

    @ApiModelProperty(value = "环境名称")
    private String name;

    @ApiModelProperty(value = "套餐名称")
    private String packageName;

    @ApiModelProperty(value = "套餐信息")
    private String packageValue;

    /**
     * 0 means billed and 1 means free; freeZh_cn holds the label shown for that value.
     */
    @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
    private Integer free;

    @ApiModelProperty(value = "计费模式")
    private String freeZh_cn;

    /**
     * Labelled organization-user as a single string, kept apart from the username, orgName and
     * orgGuid fields below.
     */
    @ApiModelProperty(value = "组织-用户")
    private String creator;

    /**
     * Ranges from -3 to 3: the negative codes are start, request and training failures, 0 is
     * waiting, 1 training, 2 done and 3 stopped; unlike ListJobVersionResponse, -9 is not listed
     * here.
     */
    @ApiModelProperty(value = "状态：-3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
    private Integer status;

    @ApiModelProperty(value = "状态")
    private String statusZh_cn;

    @ApiModelProperty(value = "创建时间")
    private Date created;

    /**
     * Training time and per-minute price are strings, so no arithmetic or unit conversion happens
     * in this class.
     */
    @ApiModelProperty(value = "已训练时长")
    private String trainingTime;

    @ApiModelProperty(value = "每分钟价格")
    private String price;

    @ApiModelProperty(value = "团队名")
    private String team;

    @ApiModelProperty(value = "团队guid")
    private String teamGuid;

    /**
     * Node count as a number; replicasZh_cn below carries its display form, and both share the
     * same annotation label.
     */
    @ApiModelProperty(value = "节点数")
    private Integer replicas;

    @ApiModelProperty(value = "节点数")
    private String replicasZh_cn;


    /**
     * The only field without an ApiModelProperty annotation, so it gets no description in the
     * generated API docs.
     */
    private String username;

    /**
     * versionCount and currentVersionId are set independently; nothing checks that the current
     * version is among the counted ones.
     */
    @ApiModelProperty(value = "版本数量")
    private Integer versionCount;

    @ApiModelProperty(value = "当前版本id")
    private Long currentVersionId;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织guid")
    private String orgGuid;

    @ApiModelProperty(value = "镜像")
    private String image;

    /**
     * Same encoding as in ListJobParamResponse: 0 vGPU, 1 exclusive, other positive values count
     * shared environments.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    /**
     * Error text for failed jobs; the bean does not clear it when status changes.
     */
    @ApiModelProperty(value = "错误信息")
    private String errorMessage;

    /**
     * Queue position while waiting; an Integer, so null when no position was set.
     */
    @ApiModelProperty(value = "等待位数")
    private Integer waitNum;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public Integer getFree() {
        return free;
    }

    public String getFreeZh_cn() {
        return freeZh_cn;
    }

    public String getCreator() {
        return creator;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusZh_cn() {
        return statusZh_cn;
    }

    public Date getCreated() {
        return created;
    }

    public String getTrainingTime() {
        return trainingTime;
    }

    public String getPrice() {
        return price;
    }

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getReplicasZh_cn() {
        return replicasZh_cn;
    }

    public String getUsername() {
        return username;
    }

    public Integer getVersionCount() {
        return versionCount;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getImage() {
        return image;
    }

    public Integer getPackSlice() {
        return packSlice;
    }

    public String getErrorMessage() {
        return errorMessage;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeZh_cn(String freeZh_cn) {
        this.freeZh_cn = freeZh_cn;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Sets only the code; statusZh_cn keeps its old text until setStatusZh_cn is called too.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setTrainingTime(String trainingTime) {
        this.trainingTime = trainingTime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setReplicasZh_cn(String replicasZh_cn) {
        this.replicasZh_cn = replicasZh_cn;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersionCount(Integer versionCount) {
        this.versionCount = versionCount;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setWaitNum(Integer waitNum) {
        this.waitNum = waitNum;
    }
}
