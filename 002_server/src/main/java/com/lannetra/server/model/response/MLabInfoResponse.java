/*
 * Detail view of one MLab environment, carried in a ResultResponse subclass. It holds the package
 * and its hardware sizing (GPU type and count, CPU count, memory), the framework and its
 * architecture code, run-time and auto-save data, and the owning project, resource id and
 * namespace. It also holds codes for framework ownership, node count and GPU sharing mode. Every
 * setter stores its argument unchanged, so none of the coded ranges documented on the fields is
 * enforced here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("MLab环境详情")
public class MLabInfoResponse extends ResultResponse {

    @ApiModelProperty("套餐名称")
    private String packName;

    @ApiModelProperty("GPU类型")
    private String gpuType;

    /**
     * The counts are boxed Integers, so a null means the value was never set, and callers unboxing
     * them must check for null first.
     */
    @ApiModelProperty("GPU数量")
    private Integer gpuNum;

    @ApiModelProperty("CPU数量")
    private Integer cpuNum;

    /**
     * Counted in whole gigabytes, so 16 stands for 16 GB of memory.
     */
    @ApiModelProperty("内存数量G")
    private Integer memoryNum;

    @ApiModelProperty("框架名称")
    private String frame;

    /**
     * setArch accepts any Integer, so values outside 0, 1 and 2 are not rejected here.
     */
    @ApiModelProperty("架构类型 0:cpu 1:gpu 2:两种都支持")
    private Integer arch;

    @ApiModelProperty("框架信息")
    private String frameMessage;

    /**
     * Both durations are stored as given. Nothing here keeps allDuration at least as large as
     * lastDuration.
     */
    @ApiModelProperty("最近一次运行时长")
    private Long lastDuration;

    @ApiModelProperty("总运行时长")
    private Long allDuration;

    /**
     * Measured in minutes, so 30 means the environment is saved every 30 minutes.
     */
    @ApiModelProperty("自动保存间隔(分钟)")
    private Integer autoSave;

    @ApiModelProperty("notebook套餐id")
    private Long packId;

    @ApiModelProperty("notebook最近保存时间")
    private Date lastSaveTime;

    @ApiModelProperty("项目名称")
    private String projectName;

    @ApiModelProperty("环境id")
    private Long resourceId;

    @ApiModelProperty("namespace")
    private String namespace;

    /**
     * Coded 0 for a platform framework and 1 for an organisation framework. setFrameType does not
     * check the value.
     */
    @ApiModelProperty("0平台，1组织")
    private Integer frameType;

    @ApiModelProperty("节点数")
    private Integer replicas;

    /**
     * One Integer encodes four cases: -1 is MIG, 0 is vGPU, and 1 is exclusive use. Any other
     * positive value, such as 4, is the number of environments sharing the GPU. setSlice validates
     * none of this.
     */
    @ApiModelProperty("-1:mig，0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer slice;

    public String getPackName() {
        return packName;
    }

    public String getGpuType() {
        return gpuType;
    }

    public Integer getGpuNum() {
        return gpuNum;
    }

    public Integer getCpuNum() {
        return cpuNum;
    }

    public Integer getMemoryNum() {
        return memoryNum;
    }

    public String getFrame() {
        return frame;
    }

    public Integer getArch() {
        return arch;
    }

    public String getFrameMessage() {
        return frameMessage;
    }

    public Long getLastDuration() {
        return lastDuration;
    }

    public Long getAllDuration() {
        return allDuration;
    }

    public Integer getAutoSave() {
        return autoSave;
    }

    public Long getPackId() {
        return packId;
    }

    public Date getLastSaveTime() {
        return lastSaveTime;
    }

    public String getProjectName() {
        return projectName;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getNamespace() {
        return namespace;
    }

    public Integer getFrameType() {
        return frameType;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public Integer getSlice() {
        return slice;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setGpuNum(Integer gpuNum) {
        this.gpuNum = gpuNum;
    }

    public void setCpuNum(Integer cpuNum) {
        this.cpuNum = cpuNum;
    }

    public void setMemoryNum(Integer memoryNum) {
        this.memoryNum = memoryNum;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setArch(Integer arch) {
        this.arch = arch;
    }

    public void setFrameMessage(String frameMessage) {
        this.frameMessage = frameMessage;
    }

    public void setLastDuration(Long lastDuration) {
        this.lastDuration = lastDuration;
    }

    public void setAllDuration(Long allDuration) {
        this.allDuration = allDuration;
    }

    public void setAutoSave(Integer autoSave) {
        this.autoSave = autoSave;
    }

    public void setPackId(Long packId) {
        this.packId = packId;
    }

    public void setLastSaveTime(Date lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setFrameType(Integer frameType) {
        this.frameType = frameType;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setSlice(Integer slice) {
        this.slice = slice;
    }
}
