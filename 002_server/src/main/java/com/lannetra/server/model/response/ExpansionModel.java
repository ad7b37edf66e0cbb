/*
 * Records one scale-out or scale-in change. It holds a status, a remark and an update time, plus
 * before and after pairs for instance count, package name, GPU type, GPU count, CPU count, memory
 * in GB and slice. Each before field has an after twin, so a reader finds what changed by
 * comparing the pairs. For example, instanceBefore 2 and instanceAfter 4 means two instances were
 * added. All fields are wrapper types, and nothing here computes or checks one field from another.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("扩缩容记录")
public class ExpansionModel {
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Instance counts are Integers. A null on either side means the value was never set rather
     * than zero, so any difference must check for null before subtracting.
     */
    @ApiModelProperty("变更前实例数")
    private Integer instanceBefore;

    @ApiModelProperty("变更后实例数")
    private Integer instanceAfter;

    @ApiModelProperty("变更前套餐")
    private String packageNameBefore;

    @ApiModelProperty("变更前GPU类型")
    private String gpuTypeBefore;

    @ApiModelProperty("变更前GPU数")
    private Integer gpuBefore;

    @ApiModelProperty("变更前CPU数")
    private Integer cpuBefore;

    /**
     * menBefore and menAfter hold memory in GB per the labels. The field and accessor names spell
     * it "men", so any property name derived from them uses "men" as well.
     */
    @ApiModelProperty("变更前内存(GB)")
    private Integer menBefore;

    /**
     * sliceBefore and sliceAfter are integer slice settings per the labels, and this class gives
     * them no range.
     */
    @ApiModelProperty("变更前切分")
    private Integer sliceBefore;

    /**
     * The after fields mirror the before fields one for one, so a change to a field on one side
     * needs the same change on the other to keep the pairs comparable.
     */
    @ApiModelProperty("变更后套餐")
    private String packageNameAfter;

    @ApiModelProperty("变更后GPU类型")
    private String gpuTypeAfter;

    @ApiModelProperty("变更后GPU数")
    private Integer gpuAfter;

    @ApiModelProperty("变更后CPU数")
    private Integer cpuAfter;

    @ApiModelProperty("变更后内存(GB)")
    private Integer menAfter;

    @ApiModelProperty("变更后切分")
    private Integer sliceAfter;

    /**
     * updatedAt is the record's update time; this class keeps no separate creation time.
     */
    @ApiModelProperty("更新时间")
    private Date updatedAt;

    public Integer getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getInstanceBefore() {
        return instanceBefore;
    }

    public Integer getInstanceAfter() {
        return instanceAfter;
    }

    public String getPackageNameBefore() {
        return packageNameBefore;
    }

    public String getGpuTypeBefore() {
        return gpuTypeBefore;
    }

    public Integer getGpuBefore() {
        return gpuBefore;
    }

    public Integer getCpuBefore() {
        return cpuBefore;
    }

    public Integer getMenBefore() {
        return menBefore;
    }

    public Integer getSliceBefore() {
        return sliceBefore;
    }

    public String getPackageNameAfter() {
        return packageNameAfter;
    }

    public String getGpuTypeAfter() {
        return gpuTypeAfter;
    }

    public Integer getGpuAfter() {
        return gpuAfter;
    }

    public Integer getCpuAfter() {
        return cpuAfter;
    }

    public Integer getMenAfter() {
        return menAfter;
    }

    public Integer getSliceAfter() {
        return sliceAfter;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setInstanceBefore(Integer instanceBefore) {
        this.instanceBefore = instanceBefore;
    }

    public void setInstanceAfter(Integer instanceAfter) {
        this.instanceAfter = instanceAfter;
    }

    public void setPackageNameBefore(String packageNameBefore) {
        this.packageNameBefore = packageNameBefore;
    }

    public void setGpuTypeBefore(String gpuTypeBefore) {
        this.gpuTypeBefore = gpuTypeBefore;
    }

    public void setGpuBefore(Integer gpuBefore) {
        this.gpuBefore = gpuBefore;
    }

    public void setCpuBefore(Integer cpuBefore) {
        this.cpuBefore = cpuBefore;
    }

    public void setMenBefore(Integer menBefore) {
        this.menBefore = menBefore;
    }

    public void setSliceBefore(Integer sliceBefore) {
        this.sliceBefore = sliceBefore;
    }

    public void setPackageNameAfter(String packageNameAfter) {
        this.packageNameAfter = packageNameAfter;
    }

    public void setGpuTypeAfter(String gpuTypeAfter) {
        this.gpuTypeAfter = gpuTypeAfter;
    }

    public void setGpuAfter(Integer gpuAfter) {
        this.gpuAfter = gpuAfter;
    }

    public void setCpuAfter(Integer cpuAfter) {
        this.cpuAfter = cpuAfter;
    }

    public void setMenAfter(Integer menAfter) {
        this.menAfter = menAfter;
    }

    public void setSliceAfter(Integer sliceAfter) {
        this.sliceAfter = sliceAfter;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
