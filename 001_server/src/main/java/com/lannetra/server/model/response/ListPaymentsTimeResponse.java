/*
 * Holds one row of a payment listing grouped by year and month as a plain bean filled through
 * setters and read through getters, with no logic beyond storing each value. Numeric codes such as
 * the payment type and the AI consumption type travel beside their text forms, and both members of
 * each pair must be set separately.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListPaymentsTimeResponse", description = "消费记录按年月列表返回对象")
public class ListPaymentsTimeResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("订单编号")
    private String tradeNo;

    @ApiModelProperty("用户")
    private String username;

    @ApiModelProperty("资源名称")
    private String resourceName;

    /**
     * type holds the payment method code and typeValue its text form; nothing here maps one to the
     * other.
     */
    @ApiModelProperty("付费方式")
    private Integer type;

    @ApiModelProperty("付费方式值")
    private String typeValue;

    @ApiModelProperty("购买时长")
    private String value;

    /**
     * Unlike the String amount in ListPaymentsResponse, the amount here is a Double, so readers
     * receive a number rather than preformatted text.
     */
    @ApiModelProperty("消费金额")
    private Double money;

    @ApiModelProperty("扣款时间")
    private Date createdAt;

    @ApiModelProperty("使用时间段")
    private String costTime;

    /**
     * Documented codes are 0 for the development environment and 1 for model training; any other
     * Integer, or null, is stored as given because the setter does no check.
     */
    @ApiModelProperty("消费类型0表示开发环境,1表示模型训练")
    private Integer aiType;

    @ApiModelProperty("消费类型0表示开发环境,1表示模型训练")
    private String aiTypeValue;

    public Long getId() {
        return id;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getUsername() {
        return username;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public String getValue() {
        return value;
    }

    public Double getMoney() {
        return money;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCostTime() {
        return costTime;
    }

    public Integer getAiType() {
        return aiType;
    }

    public String getAiTypeValue() {
        return aiTypeValue;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public void setAiType(Integer aiType) {
        this.aiType = aiType;
    }

    public void setAiTypeValue(String aiTypeValue) {
        this.aiTypeValue = aiTypeValue;
    }

    /**
     * Every field, the wrapped numbers included, starts as null until its setter is called.
     */
    public ListPaymentsTimeResponse() {
    }
}
