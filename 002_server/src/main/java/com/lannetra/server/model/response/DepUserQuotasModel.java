/*
 * Per-domain quota limits for one team member, nested as a list in DepMemberModel. It holds the
 * domain id and name, storage and memory in GB, a CPU quota, and a GPU quota.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("成员配额")
public class DepUserQuotasModel {
    @ApiModelProperty("区域id")
    private Long domainId;

    @ApiModelProperty("区域名称")
    private String domainName;

    /**
     * storage and memoryQuota are whole GB held as Integers, so a value such as 512 MB cannot be
     * expressed; the units come from the API labels.
     */
    @ApiModelProperty("存储配额(GB)")
    private Integer storage;

    @ApiModelProperty("CPU配额")
    private Integer cpuQuota;

    @ApiModelProperty("内存配额(GB)")
    private Integer memoryQuota;

    /**
     * gpuQuota is a String while the other quotas are Integers, so a reader must parse it before
     * doing any arithmetic with it.
     */
    @ApiModelProperty("GPU配额")
    private String gpuQuota;

    public Long getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public Integer getStorage() {
        return storage;
    }

    public Integer getCpuQuota() {
        return cpuQuota;
    }

    public Integer getMemoryQuota() {
        return memoryQuota;
    }

    public String getGpuQuota() {
        return gpuQuota;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setStorage(Integer storage) {
        this.storage = storage;
    }

    public void setCpuQuota(Integer cpuQuota) {
        this.cpuQuota = cpuQuota;
    }

    public void setMemoryQuota(Integer memoryQuota) {
        this.memoryQuota = memoryQuota;
    }

    public void setGpuQuota(String gpuQuota) {
        this.gpuQuota = gpuQuota;
    }
}
