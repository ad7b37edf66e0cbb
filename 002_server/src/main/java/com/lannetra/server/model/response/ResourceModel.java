/*
 * Summary row for one development environment as returned in lists. It covers identity and
 * ownership (id, seq, name, user id, username and full name), the image and key pair, lifecycle
 * status and timestamps, and billing data (package type, unit cost, last billing time and the
 * nested configuration). It also covers the access points for SSH, VNC, Jupyter and TensorBoard.
 * The class holds values only and its accessors never validate or copy, so the Date fields and the
 * nested PackageInfoModel are shared with whoever set or read them. ResourceResponse repeats many
 * of these fields under the same names. The two classes share no code, so a change to one does not
 * carry over to the other.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("开发环境")
public class ResourceModel {
    /**
     * id is the numeric Long key, while seq is a separate String shown under the label ID. The two
     * are independent fields, and neither is derived from the other here.
     */
    @ApiModelProperty("开发环境id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("镜像")
    private String image;

    /**
     * status is an Integer code whose values are defined by the code that fills it. A null value
     * means it was not set.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("审核时间")
    private Date auditedAt;

    /**
     * packageType is an Integer payment-type code. Together with cost and lastAt it forms the
     * billing data of this row.
     */
    @ApiModelProperty("付费类型")
    private Integer packageType;

    @ApiModelProperty("回收时间")
    private Date reclaimedAt;

    @ApiModelProperty("启动时间")
    private Date startedAt;

    @ApiModelProperty("ID")
    private String seq;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * replicas is an Integer node count with no bounds check here, so zero or negative values pass
     * through unchanged.
     */
    @ApiModelProperty("节点数")
    private Integer replicas;

    /**
     * imageRemoved and creatorQuited are 0/1 flags where 1 means yes. A null value matches
     * neither, so compare with equals instead of unboxing.
     */
    @ApiModelProperty("镜像是否已删除:0否;1是")
    private Integer imageRemoved;

    /**
     * keyPairId and keyPairName travel together. This class does not check that they refer to the
     * same key pair.
     */
    @ApiModelProperty("密钥对id")
    private Long keyPairId;

    @ApiModelProperty("密钥对名称")
    private String keyPairName;

    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * pack holds the full configuration, while cost is a separate unit price. Nothing here keeps
     * cost equal to pack.getCost(), so read whichever one the filling code sets.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    @ApiModelProperty("单价")
    private Double cost;

    @ApiModelProperty("最近计费时间")
    private Date lastAt;

    @ApiModelProperty("项目id")
    private Long projectId;

    /**
     * tensorboardState is an Integer code kept separate from the tensorboard address string below.
     * A set address does not imply any particular state.
     */
    @ApiModelProperty("tensorboard状态")
    private Integer tensorboardState;

    /**
     * ssh is a String, while vnc and jupyter are Integer ports. So SSH access travels as text and
     * the other two as bare port numbers.
     */
    @ApiModelProperty("ssh")
    private String ssh;

    @ApiModelProperty("vnc端口")
    private Integer vnc;

    @ApiModelProperty("jupyter端口")
    private Integer jupyter;

    @ApiModelProperty("tensorboard地址")
    private String tensorboard;

    @ApiModelProperty("访问密码")
    private String password;

    /**
     * errorMessage is free text, and nothing here ties it to a particular status value.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getAuditedAt() {
        return auditedAt;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public Date getReclaimedAt() {
        return reclaimedAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public String getSeq() {
        return seq;
    }

    public String getRemark() {
        return remark;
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

    public Integer getReplicas() {
        return replicas;
    }

    public Integer getImageRemoved() {
        return imageRemoved;
    }

    public Long getKeyPairId() {
        return keyPairId;
    }

    public String getKeyPairName() {
        return keyPairName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Double getCost() {
        return cost;
    }

    public Date getLastAt() {
        return lastAt;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Integer getTensorboardState() {
        return tensorboardState;
    }

    public String getSsh() {
        return ssh;
    }

    public Integer getVnc() {
        return vnc;
    }

    public Integer getJupyter() {
        return jupyter;
    }

    public String getTensorboard() {
        return tensorboard;
    }

    public String getPassword() {
        return password;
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

    public void setImage(String image) {
        this.image = image;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setAuditedAt(Date auditedAt) {
        this.auditedAt = auditedAt;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }

    public void setReclaimedAt(Date reclaimedAt) {
        this.reclaimedAt = reclaimedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setImageRemoved(Integer imageRemoved) {
        this.imageRemoved = imageRemoved;
    }

    public void setKeyPairId(Long keyPairId) {
        this.keyPairId = keyPairId;
    }

    public void setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setLastAt(Date lastAt) {
        this.lastAt = lastAt;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setTensorboardState(Integer tensorboardState) {
        this.tensorboardState = tensorboardState;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }

    public void setVnc(Integer vnc) {
        this.vnc = vnc;
    }

    public void setJupyter(Integer jupyter) {
        this.jupyter = jupyter;
    }

    public void setTensorboard(String tensorboard) {
        this.tensorboard = tensorboard;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
