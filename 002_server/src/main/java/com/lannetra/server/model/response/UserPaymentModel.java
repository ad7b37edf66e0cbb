/*
 * Describes one billing record for a user, with the amount, product, charge period, balance and
 * the resource's details. It extends ResultResponse, so each record also carries those inherited
 * result fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "消费明细")
public class UserPaymentModel extends ResultResponse {

    @ApiModelProperty(value = "消费记录id")
    private Long id;

    @ApiModelProperty(value = "账单编号")
    private String tradeNo;

    /**
     * The amount is text, while the balance is a Double, so the two need conversion before any
     * arithmetic between them.
     */
    @ApiModelProperty(value = "消费金额")
    private String money;

    @ApiModelProperty(value = "产品类型")
    private String type;

    /**
     * Name and ID share one string rather than separate fields.
     */
    @ApiModelProperty(value = "产品名称/产品ID")
    private String resourceName;

    /**
     * The charged period is free text; the record's creation moment is the separate Date below.
     */
    @ApiModelProperty(value = "扣款时间段")
    private String costTime;

    @ApiModelProperty(value = "消费生成时间")
    private Date createdAt;

    @ApiModelProperty(value = "余额")
    private Double balance;

    /**
     * The environment's status codes are not defined here; the setter stores any Integer.
     */
    @ApiModelProperty(value = "环境状态")
    private Integer resourceStatus;

    @ApiModelProperty(value = "用户名")
    private String username;

    /**
     * Codes follow a pattern: 0–2 are yearly, monthly and pay-as-you-go; 3–5 are the differences
     * for those same three (so 4 is 1 plus 3, monthly difference); 6 and 7 are weekly and its
     * difference; 8–10 renew yearly, monthly and weekly; 11–13 are the differences for those
     * renewals (12 is a monthly-renewal difference). Nothing here checks that a value lies in
     * 0–13.
     */
    @ApiModelProperty(value = "付费类型 0:包年,1:包月,2:按量,3包年差额，4包月差额，5按量差额，6包周,7包周差额，8续年，9续月，10续周，11续年差额，12续月差额，13续周差额")
    private Integer packageType;

    /**
     * Holds the subscribed duration for yearly or monthly billing, or marks pay-as-you-go, as
     * text.
     */
    @ApiModelProperty(value = "消费类型（包年包月时长、按量）")
    private String packageDuration;

    @ApiModelProperty(value = "资源详情")
    private String resourceDetails;

    /**
     * Like the resource name, department and organization each pack a name and an ID into one
     * string.
     */
    @ApiModelProperty(value = "部门/ID")
    private String department;

    /**
     * The region the resource runs in.
     */
    @ApiModelProperty(value = "区域")
    private String domain;

    @ApiModelProperty(value = "版本号")
    private String version;

    /**
     * Number of nodes the training run used; null when not set.
     */
    @ApiModelProperty(value = "训练节点数")
    private Integer replicas;

    @ApiModelProperty(value = "组织/ID")
    private String organization;

    public Long getId() {
        return id;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getMoney() {
        return money;
    }

    public String getType() {
        return type;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getCostTime() {
        return costTime;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Double getBalance() {
        return balance;
    }

    public Integer getResourceStatus() {
        return resourceStatus;
    }


    public String getUsername() {
        return username;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public String getPackageDuration() {
        return packageDuration;
    }

    public String getResourceDetails() {
        return resourceDetails;
    }

    public String getDepartment() {
        return department;
    }

    public String getDomain() {
        return domain;
    }

    public String getVersion() {
        return version;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getOrganization() {
        return organization;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setResourceStatus(Integer resourceStatus) {
        this.resourceStatus = resourceStatus;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }

    public void setPackageDuration(String packageDuration) {
        this.packageDuration = packageDuration;
    }

    public void setResourceDetails(String resourceDetails) {
        this.resourceDetails = resourceDetails;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
