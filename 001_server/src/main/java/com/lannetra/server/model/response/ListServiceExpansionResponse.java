/*
 * Carries one record of a service expansion: package name and value before and after, instance
 * counts before and after, time, status and remark. It repeats the fields of
 * ListResourceExpansionResponse and adds inatanceOld and inatanceNew. Like that class it is a
 * plain bean with no logic, and the two share no common type, so a change to one is not reflected
 * in the other.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListServiceExpansionResponse", description = "当前AI训练扩容记录返回对象")
public class ListServiceExpansionResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "环境名称")
    private String name;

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
     * status uses the annotated codes -2 expansion error, -1 error, 0 creating and 1 normal;
     * statusZh_cn is set on its own, and nothing keeps it in step with status.
     */
    @ApiModelProperty(value = "状态 -2 扩容异常 -1：异常 0：创建中 1：正常")
    private Integer status;

    @ApiModelProperty(value = "状态")
    private String statusZh_cn;

    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * inatanceNew and inatanceOld pair with packageNew and packageOld as the after and before
     * instance counts; both share one annotation text, so only the field names tell them apart,
     * and as Integer either may be null.
     */
    @ApiModelProperty(value = "实例数")
    private Integer inatanceNew;

    @ApiModelProperty(value = "实例数")
    private Integer inatanceOld;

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

    public Integer getInatanceNew() {
        return inatanceNew;
    }

    public Integer getInatanceOld() {
        return inatanceOld;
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

    public void setInatanceNew(Integer inatanceNew) {
        this.inatanceNew = inatanceNew;
    }

    public void setInatanceOld(Integer inatanceOld) {
        this.inatanceOld = inatanceOld;
    }
}
