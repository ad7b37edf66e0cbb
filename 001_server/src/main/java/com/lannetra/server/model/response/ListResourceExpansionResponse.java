/*
 * Carries one expansion record for an expansion history list: the package before and after, when
 * the expansion happened, its status and a remark. It is a plain bean: each getter returns the
 * field its setter stored, and nothing is validated or derived.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListResourceExpansionResponse", description = "当前AI训练扩容记录返回对象")
public class ListResourceExpansionResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "环境名称")
    private String name;

    /**
     * Each side of the expansion is a name and value pair, and both fields of a pair share the
     * same annotation text (before or after), so only the field names tell name and value apart.
     */
    @ApiModelProperty(value = "扩容前")
    private String packageOldName;

    @ApiModelProperty(value = "扩容前")
    private String packageOldValue;

    @ApiModelProperty(value = "扩容后")
    private String packageNewName;

    @ApiModelProperty(value = "扩容后")
    private String packageNewValue;

    @ApiModelProperty(value = "扩容时间")
    private Date createdAt;

    /**
     * status is an integer code whose annotation lists -2 for expansion error, -1 for error, 0 for
     * creating and 1 for normal; statusZh_cn holds its display text, set separately by whoever
     * fills the object, and no check keeps the two in step.
     */
    @ApiModelProperty(value = "状态 -2 扩容异常 -1：异常 0：创建中 1：正常")
    private Integer status;

    @ApiModelProperty(value = "状态")
    private String statusZh_cn;

    @ApiModelProperty(value = "备注")
    private String remark;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageOldName() {
        return packageOldName;
    }

    public String getPackageOldValue() {
        return packageOldValue;
    }

    public String getPackageNewName() {
        return packageNewName;
    }

    public String getPackageNewValue() {
        return packageNewValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusZh_cn() {
        return statusZh_cn;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageOldName(String packageOldName) {
        this.packageOldName = packageOldName;
    }

    public void setPackageOldValue(String packageOldValue) {
        this.packageOldValue = packageOldValue;
    }

    public void setPackageNewName(String packageNewName) {
        this.packageNewName = packageNewName;
    }

    public void setPackageNewValue(String packageNewValue) {
        this.packageNewValue = packageNewValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
