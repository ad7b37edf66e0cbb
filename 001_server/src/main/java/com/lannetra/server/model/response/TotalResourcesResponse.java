/*
 * Holds the figures for a resource-overview page. Server counts by health and by role are stored
 * as Integer, and CPU, memory, plain storage and Harbor storage amounts are stored as strings. The
 * class only stores values: nothing here computes totals, remainders or percentages, so whoever
 * fills it keeps them consistent and chooses units and formatting. It extends ResultResponse, so
 * the base class's data travels with these figures.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TotalResourcesRes", description = "总览-资源总量返回对象")
public class TotalResourcesResponse extends ResultResponse {
    private static final long serialVersionUID = 1L;

    /**
     * engTotal is not checked against engNormal plus engAbnormal; each setter writes only its own
     * field, so the code that fills this object keeps the counts in agreement.
     */
    @ApiModelProperty(value = "服务器总数")
    private Integer engTotal;

    @ApiModelProperty(value = "正常服务器数")
    private Integer engNormal;

    @ApiModelProperty(value = "异常服务器数")
    private Integer engAbnormal;

    /**
     * Role counts are stored apart from the health counts, and nothing here ties their sum to
     * engTotal.
     */
    @ApiModelProperty(value = "管理节点")
    private Integer engMaster;

    @ApiModelProperty(value = "计算节点")
    private Integer engNode;

    @ApiModelProperty(value = "存储节点")
    private Integer engStorage;

    /**
     * CPU amounts are strings, so any unit, rounding or percent sign is set by the caller and not
     * parsed or validated here.
     */
    @ApiModelProperty(value = "cpu总数")
    private String cpuTotal;
    /**
     * Kept beside cpuTotal as an independent value; neither is derived from the other in this
     * class.
     */
    @ApiModelProperty(value = "实际cpu总数")
    private String realCpuTotal;
    @ApiModelProperty(value = "cpu已使用")
    private String cpuUsed;
    @ApiModelProperty(value = "cpu预留")
    private String cpuReserved;
    /**
     * cpuRemained is not recomputed when total, used or reserved change, so it holds only what was
     * last passed to setCpuRemained.
     */
    @ApiModelProperty(value = "cpu剩余")
    private String cpuRemained;
    @ApiModelProperty(value = "cpu使用率")
    private String cpuPercent;

    /**
     * The memory fields mirror the CPU block one to one (total, real total, used, reserved,
     * remained, percent) and follow the same rule: each is set on its own.
     */
    @ApiModelProperty(value = "内存总数")
    private String memoryTotal;
    @ApiModelProperty(value = "实际内存总数")
    private String realMemoryTotal;
    @ApiModelProperty(value = "内存已使用")
    private String memoryUsed;
    @ApiModelProperty(value = "内存预留")
    private String memoryReserved;
    @ApiModelProperty(value = "内存剩余")
    private String memoryRemained;
    @ApiModelProperty(value = "内存使用率")
    private String memoryPercent;

    /**
     * Plain storage has no reserved or real-total counterpart, unlike CPU and memory, so only four
     * storage values travel in the response.
     */
    @ApiModelProperty(value = "存储总数")
    private String storageTotal;
    @ApiModelProperty(value = "存储已使用")
    private String storageUsed;
    @ApiModelProperty(value = "内存剩余")
    private String storageRemained;
    @ApiModelProperty(value = "存储使用率")
    private String storagePercentage;

    /*Harbor 存储信息*/
    @ApiModelProperty(value = "harbor存储剩余")
    private String harborStorageFree;

    /**
     * The Harbor figures are independent of the storage block above; no setter copies or combines
     * values between the two groups.
     */
    @ApiModelProperty(value = "harbor存储总量")
    private String harborStorageTotal;

    @ApiModelProperty(value = "harbor存储已使用")
    private String harborStorageUsed;

    @ApiModelProperty(value = "harbor存储百分比")
    private String harborStoragePercentage;


    /**
     * The Integer counts stay null, not 0, until they are set, so a caller that unboxes a getter's
     * result must handle an unset count.
     */
    public Integer getEngTotal() {
        return engTotal;
    }

    public Integer getEngNormal() {
        return engNormal;
    }

    public Integer getEngAbnormal() {
        return engAbnormal;
    }

    public Integer getEngMaster() {
        return engMaster;
    }

    public Integer getEngNode() {
        return engNode;
    }

    public Integer getEngStorage() {
        return engStorage;
    }

    public String getCpuTotal() {
        return cpuTotal;
    }

    public String getRealCpuTotal() {
        return realCpuTotal;
    }

    public String getCpuUsed() {
        return cpuUsed;
    }

    public String getCpuReserved() {
        return cpuReserved;
    }

    public String getCpuRemained() {
        return cpuRemained;
    }

    public String getCpuPercent() {
        return cpuPercent;
    }

    public String getMemoryTotal() {
        return memoryTotal;
    }

    public String getRealMemoryTotal() {
        return realMemoryTotal;
    }

    public String getMemoryUsed() {
        return memoryUsed;
    }

    public String getMemoryReserved() {
        return memoryReserved;
    }

    public String getMemoryRemained() {
        return memoryRemained;
    }

    public String getMemoryPercent() {
        return memoryPercent;
    }

    public String getStorageTotal() {
        return storageTotal;
    }

    public String getStorageUsed() {
        return storageUsed;
    }

    public String getStorageRemained() {
        return storageRemained;
    }

    public String getStoragePercentage() {
        return storagePercentage;
    }

    public String getHarborStorageFree() {
        return harborStorageFree;
    }

    public String getHarborStorageTotal() {
        return harborStorageTotal;
    }

    public String getHarborStorageUsed() {
        return harborStorageUsed;
    }

    public String getHarborStoragePercentage() {
        return harborStoragePercentage;
    }

    /**
     * Setters accept null and store it as is, which leaves that figure unset in the response.
     */
    public void setEngTotal(Integer engTotal) {
        this.engTotal = engTotal;
    }

    public void setEngNormal(Integer engNormal) {
        this.engNormal = engNormal;
    }

    public void setEngAbnormal(Integer engAbnormal) {
        this.engAbnormal = engAbnormal;
    }

    public void setEngMaster(Integer engMaster) {
        this.engMaster = engMaster;
    }

    public void setEngNode(Integer engNode) {
        this.engNode = engNode;
    }

    public void setEngStorage(Integer engStorage) {
        this.engStorage = engStorage;
    }

    public void setCpuTotal(String cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public void setRealCpuTotal(String realCpuTotal) {
        this.realCpuTotal = realCpuTotal;
    }

    public void setCpuUsed(String cpuUsed) {
        this.cpuUsed = cpuUsed;
    }

    public void setCpuReserved(String cpuReserved) {
        this.cpuReserved = cpuReserved;
    }

    public void setCpuRemained(String cpuRemained) {
        this.cpuRemained = cpuRemained;
    }

    public void setCpuPercent(String cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public void setMemoryTotal(String memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public void setRealMemoryTotal(String realMemoryTotal) {
        this.realMemoryTotal = realMemoryTotal;
    }

    public void setMemoryUsed(String memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public void setMemoryReserved(String memoryReserved) {
        this.memoryReserved = memoryReserved;
    }

    public void setMemoryRemained(String memoryRemained) {
        this.memoryRemained = memoryRemained;
    }

    public void setMemoryPercent(String memoryPercent) {
        this.memoryPercent = memoryPercent;
    }

    public void setStorageTotal(String storageTotal) {
        this.storageTotal = storageTotal;
    }

    public void setStorageUsed(String storageUsed) {
        this.storageUsed = storageUsed;
    }

    public void setStorageRemained(String storageRemained) {
        this.storageRemained = storageRemained;
    }

    public void setStoragePercentage(String storagePercentage) {
        this.storagePercentage = storagePercentage;
    }

    public void setHarborStorageFree(String harborStorageFree) {
        this.harborStorageFree = harborStorageFree;
    }

    public void setHarborStorageTotal(String harborStorageTotal) {
        this.harborStorageTotal = harborStorageTotal;
    }

    public void setHarborStorageUsed(String harborStorageUsed) {
        this.harborStorageUsed = harborStorageUsed;
    }

    public void setHarborStoragePercentage(String harborStoragePercentage) {
        this.harborStoragePercentage = harborStoragePercentage;
    }
}
