/*
 * Carries one row of a list of AI development environments: name, package, billing, payment,
 * status, owner, team, sharing, replicas, image, pod count and error message. Numeric codes such
 * as free, status and replicas sit beside String fields for their display text. The class never
 * derives one from the other, so the code that builds a row must set both. Every field is private
 * behind a getter and a setter with no logic.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListResourceResponse", description = "AI开发环境列表返回对象")
public class ListResourceResponse {

    @ApiModelProperty(value = "编号")
     private Long id;

    @ApiModelProperty(value = "环境名称")
    private String name;

    @ApiModelProperty(value = "套餐名称")
    private String packageName;

    @ApiModelProperty(value = "套餐信息")
    private String packageValue;

    /**
     * free is 0 for billed and 1 for free according to its annotation; freeZh_cn is the separate
     * display text for it.
     */
    @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
    private Integer free;

    @ApiModelProperty(value = "计费模式")
    private String freeZh_cn;

    /**
     * pay and pay_time are free-form Strings for the payment method and its remaining time, so no
     * duration arithmetic happens here; the underscore carries into getPay_time and setPay_time.
     */
    @ApiModelProperty(value = "付款方式")
    private String pay;

    @ApiModelProperty(value = "付款方式-剩余时间")
    private String pay_time;

    /**
     * Status codes per the annotation: -3 restore failed, -2 request failed, -1 review failed, 0
     * pending review, 1 approved and running, 2 expansion pending review, 3 reclaimed, 4 being
     * requested, 5 restoring, 6 expanding; any other Integer, or null, is still accepted.
     */
    @ApiModelProperty(value = "资源状态-3:恢复失败,-2:申请失败 -1:审核失败,0：待审核,1:审核成功(运行中),2:扩容待审核,3;已回收,4:资源申请中,5:恢复中,6:扩容中")
    private Integer status;

    @ApiModelProperty(value = "资源状态")
    private String statusZh_cn;

    @ApiModelProperty(value = "创建时间")
    private Date created;

    /**
     * creator holds organization and user together as one String, per its annotation, alongside
     * the separate username, orgName and orgGuid fields.
     */
    @ApiModelProperty(value = "组织-用户")
    private String creator;

    @ApiModelProperty(value = "描述")
    private String remark;

    @ApiModelProperty(value = "唯一标识")
    private String guid;

    @ApiModelProperty(value = "团队名")
    private String team;

    @ApiModelProperty(value = "团队guid")
    private String teamGuid;

    @ApiModelProperty(value = "共享环境")
    private String sharePackage;

    /**
     * replicas is the count of distributed training nodes; replicasZh_cn shares its annotation
     * text but is a String for the display form.
     */
    @ApiModelProperty(value = "分布式训练节点数")
    private Integer replicas;

    @ApiModelProperty(value = "分布式训练节点数")
    private String replicasZh_cn;

    /**
     * username has no Swagger annotation, so the generated docs list it without a description.
     */
    private String username;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织guid")
    private String orgGuid;

    @ApiModelProperty(value = "镜像")
    private String image;


    /**
     * packSlice encodes the package type: 0 means vgpu, 1 means exclusive, and any other positive
     * integer is the number of shared environments, so 3 means three environments share the
     * package.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    @ApiModelProperty(value = "错误信息")
    private String errorMessage;

    /**
     * pods holds whatever count of pods in the environment's namespace was set; this object never
     * refreshes it.
     */
    @ApiModelProperty(value = "当前环境namespace下pod数量")
    private Integer pods;

    /**
     * privileged is a boxed Boolean, so getPrivileged returns null when it was never set, not
     * false.
     */
    @ApiModelProperty(value = "环境是否开启privileged")
    private Boolean privileged;

    public Long getId() {
        return id;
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

    public String getPay() {
        return pay;
    }

    public String getPay_time() {
        return pay_time;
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

    public String getCreator() {
        return creator;
    }

    public String getRemark() {
        return remark;
    }

    public String getGuid() {
        return guid;
    }

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public String getSharePackage() {
        return sharePackage;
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

    public Integer getPods() {
        return pods;
    }

    public Boolean getPrivileged() {
        return privileged;
    }

    public void setId(Long id) {
        this.id = id;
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

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setSharePackage(String sharePackage) {
        this.sharePackage = sharePackage;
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

    public void setPods(Integer pods) {
        this.pods = pods;
    }

    public void setPrivileged(Boolean privileged) {
        this.privileged = privileged;
    }
}
