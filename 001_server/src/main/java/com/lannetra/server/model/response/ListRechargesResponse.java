/*
 * Carries one row of a recharge list out of the server as a plain data holder: private fields
 * reached only through matching getters and setters, with Swagger annotations describing each
 * field for the generated API docs. Nothing is computed or checked here. Whatever builds the list
 * fills the fields through the setters, and each getter returns what was set, or null if it never
 * was.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * The Swagger model name and description are what the API documentation shows; the description
 * reads as a recharge list return object.
 */
@ApiModel(value = "ListRechargesResponse", description = "充值列表返回对象")
public class ListRechargesResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "唯一标识")
    private String guid;

    @ApiModelProperty(value = "订单编号")
    private String tradeNo;

    /**
     * The price is held as a String under the name moeny, and the pair getMoeny and setMoeny sets
     * the property name a JSON mapper derives from them; no number parsing or rounding happens
     * here.
     */
    @ApiModelProperty(value = "价格")
    private String moeny;

    /**
     * type and status keep the raw numeric codes, while typeValue and statusValue carry the
     * localized text for them, so the caller must set both because nothing here ties them
     * together.
     */
    @ApiModelProperty(value = "充值类型")
    private Integer type;

    @ApiModelProperty(value = "充值类型国际化")
    private String typeValue;

    @ApiModelProperty(value = "充值状态")
    private Integer status;

    @ApiModelProperty(value = "充值状态国际化")
    private String statusValue;

    /**
     * createdAt stores the Date reference it is given, so changing that Date afterwards also
     * changes this object.
     */
    @ApiModelProperty(value = "充值时间")
    private Date createdAt;

    @ApiModelProperty(value = "充值组织")
    private String orgName;

    @ApiModelProperty(value = "组织Guid")
    private String orgGuid;

    @ApiModelProperty(value = "充值用户")
    private String userName;

    @ApiModelProperty(value = "充值用户姓名")
    private String name;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getMoeny() {
        return moeny;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setMoeny(String moeny) {
        this.moeny = moeny;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setName(String name) {
        this.name = name;
    }
}
