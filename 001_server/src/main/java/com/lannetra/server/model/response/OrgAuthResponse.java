/*
 * Describes one department's resource permissions for API clients. It records who manages and
 * belongs to it, and the count limits per kind of workload. It lists the allowed package lists and
 * the CPU, memory and GPU quotas with what is already used. It also carries storage figures for
 * the department, the whole platform and the image registry. It holds values only, so all usage
 * and free-space arithmetic happens in the code that fills it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

/**
 * Field names mix snake_case and camelCase, and the accessors keep the underscores
 * (getResource_count), so property names derived from the accessors carry both styles.
 */
@ApiModel(value = "OrgAuthResponse", description = "获取组织权限资源")
public class OrgAuthResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("部门")
    private String department;

    /**
     * Manager and member are each a single String, so how several people are joined into one value
     * is decided by the code that sets them.
     */
    @ApiModelProperty("部门管理员")
    private String manager;

    @ApiModelProperty("部门成员")
    private String member;

    /**
     * The four limits default to 0 rather than null, so an object built without setting them
     * reports zero. A setter can still put null back.
     */
    @ApiModelProperty("开发环境限量")
    private Integer resource_count = 0;

    @ApiModelProperty("模型训练限量")
    private Integer job_count = 0;

    @ApiModelProperty("训练模型限量")
    private Integer model_count = 0;

    @ApiModelProperty("存储限量")
    private Integer storage = 0;

    /**
     * Each package list holds free-form maps from String key to any value; nothing here fixes
     * which keys appear, and the four lists start null.
     */
    @ApiModelProperty("开发环境套餐")
    private List<Map<String,Object>> resource_package;


    @ApiModelProperty("模型训练套餐")
    private List<Map<String,Object>> job_package;


    @ApiModelProperty("训练模型套餐")
    private List<Map<String,Object>> model_package;

    /**
     * Annotation packages have a list but, unlike the other three package kinds, no matching count
     * limit field.
     */
    @ApiModelProperty("数据标注套餐")
    private List<Map<String,Object>> annotation_package;

    /**
     * Defaults to 1 (enabled), so a response that never sets it reads as enabled; only 0 and 1 are
     * described.
     */
    @ApiModelProperty("区域状态 0: 禁用 1:启用")
    private Integer domainStatus = 1;

    @ApiModelProperty("gpu名称")
    private List<String> gpuNames;

    @ApiModelProperty("cpu配额")
    private Integer cpu;

    @ApiModelProperty("memory配额")
    private Integer memory;

    /**
     * The GPU quota is a String while the cpu and memory quotas are Integers, so the three need
     * different handling when compared or summed.
     */
    @ApiModelProperty("gpu配额")
    private String gpu;

    /**
     * A boxed Boolean: null when unset, which callers must tell apart from false.
     */
    @ApiModelProperty("套餐同步")
    private Boolean sync;

    /**
     * 已使用的 cpu/memory/gpu/storage
     */
    private String usedCpu;
    /**
     * Used CPU and memory are Strings, while usedGpu below is a map holding one Integer per String
     * key.
     */
    private String usedMemory;
    private Map<String,Integer> usedGpu;
    /**
     * Created storage is a String, while the storage limit above is an Integer, so comparing the
     * two needs a parse.
     */
    @ApiModelProperty("已创建存储")
    private String usedStorage;


    //====================平台存储=========================

    @ApiModelProperty("平台总存储量")
    private String platformStorageTotal;
    /**
     * The four platform storage figures are Strings with no unit given here. The filler's unit and
     * format must match across total, free, used and allocated for them to be compared.
     */
    @ApiModelProperty("平台实际剩余可使用")
    private String platformStorageFree;
    @ApiModelProperty("平台已使用")
    private String platformStorageUsed;
    /**
     * Allocated is kept apart from used, so the two figures can differ for the same platform.
     */
    @ApiModelProperty("平台已分配")
    private String platformStorageAllocated;


    //===================镜像仓库容量 harbor存储===============

    @ApiModelProperty("镜像仓库容量 单位G")
    private Integer harborStorage;

    /**
     * The registry capacity above is an Integer in G, while the created capacity here is a String
     * also documented in G, so comparing them needs a parse.
     */
    @ApiModelProperty("镜像仓库已创建容量 单位G")
    private String usedHarborStorage;


    /**
     * The four platform registry figures mirror the four platform storage figures, in the same
     * String form.
     */
    @ApiModelProperty("平台Harbor实际剩余可使用")
    private String platformHarborStorageFree;

    @ApiModelProperty("平台Harbor已使用")
    private String platformHarborStorageUsed;


    @ApiModelProperty("平台Harbor已分配")
    private String platformHarborStorageAllocated;

    @ApiModelProperty("平台Harbor总存储量")
    private String platformHarborStorageTotal;

    public Long getId() {
        return id;
    }

    public String getDepartment() {
        return department;
    }

    public String getManager() {
        return manager;
    }

    public String getMember() {
        return member;
    }

    /**
     * Returns the field as it stands, so a null stored through setResource_count reaches callers
     * despite the default 0.
     */
    public Integer getResource_count() {
        return resource_count;
    }

    public Integer getJob_count() {
        return job_count;
    }

    public Integer getModel_count() {
        return model_count;
    }

    public Integer getStorage() {
        return storage;
    }

    public List<Map<String, Object>> getResource_package() {
        return resource_package;
    }

    public List<Map<String, Object>> getJob_package() {
        return job_package;
    }

    public List<Map<String, Object>> getModel_package() {
        return model_package;
    }

    public List<Map<String, Object>> getAnnotation_package() {
        return annotation_package;
    }

    public Integer getDomainStatus() {
        return domainStatus;
    }

    public List<String> getGpuNames() {
        return gpuNames;
    }

    public Integer getCpu() {
        return cpu;
    }

    public Integer getMemory() {
        return memory;
    }

    public String getGpu() {
        return gpu;
    }

    public Boolean getSync() {
        return sync;
    }

    public String getUsedCpu() {
        return usedCpu;
    }

    public String getUsedMemory() {
        return usedMemory;
    }

    /**
     * Returns the map itself rather than a copy, so changes made through it show in this response.
     */
    public Map<String, Integer> getUsedGpu() {
        return usedGpu;
    }

    public String getUsedStorage() {
        return usedStorage;
    }

    public String getPlatformStorageTotal() {
        return platformStorageTotal;
    }

    public String getPlatformStorageFree() {
        return platformStorageFree;
    }

    public String getPlatformStorageUsed() {
        return platformStorageUsed;
    }

    public String getPlatformStorageAllocated() {
        return platformStorageAllocated;
    }

    public Integer getHarborStorage() {
        return harborStorage;
    }

    public String getUsedHarborStorage() {
        return usedHarborStorage;
    }

    public String getPlatformHarborStorageFree() {
        return platformHarborStorageFree;
    }

    public String getPlatformHarborStorageUsed() {
        return platformHarborStorageUsed;
    }

    public String getPlatformHarborStorageAllocated() {
        return platformHarborStorageAllocated;
    }

    public String getPlatformHarborStorageTotal() {
        return platformHarborStorageTotal;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public void setResource_count(Integer resource_count) {
        this.resource_count = resource_count;
    }

    public void setJob_count(Integer job_count) {
        this.job_count = job_count;
    }

    public void setModel_count(Integer model_count) {
        this.model_count = model_count;
    }

    public void setStorage(Integer storage) {
        this.storage = storage;
    }

    public void setResource_package(List<Map<String, Object>> resource_package) {
        this.resource_package = resource_package;
    }

    public void setJob_package(List<Map<String, Object>> job_package) {
        this.job_package = job_package;
    }

    public void setModel_package(List<Map<String, Object>> model_package) {
        this.model_package = model_package;
    }

    public void setAnnotation_package(List<Map<String, Object>> annotation_package) {
        this.annotation_package = annotation_package;
    }

    /**
     * Any Integer is accepted; nothing limits it to 0 or 1.
     */
    public void setDomainStatus(Integer domainStatus) {
        this.domainStatus = domainStatus;
    }

    public void setGpuNames(List<String> gpuNames) {
        this.gpuNames = gpuNames;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public void setUsedCpu(String usedCpu) {
        this.usedCpu = usedCpu;
    }

    public void setUsedMemory(String usedMemory) {
        this.usedMemory = usedMemory;
    }

    public void setUsedGpu(Map<String, Integer> usedGpu) {
        this.usedGpu = usedGpu;
    }

    public void setUsedStorage(String usedStorage) {
        this.usedStorage = usedStorage;
    }

    public void setPlatformStorageTotal(String platformStorageTotal) {
        this.platformStorageTotal = platformStorageTotal;
    }

    public void setPlatformStorageFree(String platformStorageFree) {
        this.platformStorageFree = platformStorageFree;
    }

    public void setPlatformStorageUsed(String platformStorageUsed) {
        this.platformStorageUsed = platformStorageUsed;
    }

    public void setPlatformStorageAllocated(String platformStorageAllocated) {
        this.platformStorageAllocated = platformStorageAllocated;
    }

    public void setHarborStorage(Integer harborStorage) {
        this.harborStorage = harborStorage;
    }

    public void setUsedHarborStorage(String usedHarborStorage) {
        this.usedHarborStorage = usedHarborStorage;
    }

    public void setPlatformHarborStorageFree(String platformHarborStorageFree) {
        this.platformHarborStorageFree = platformHarborStorageFree;
    }

    public void setPlatformHarborStorageUsed(String platformHarborStorageUsed) {
        this.platformHarborStorageUsed = platformHarborStorageUsed;
    }

    public void setPlatformHarborStorageAllocated(String platformHarborStorageAllocated) {
        this.platformHarborStorageAllocated = platformHarborStorageAllocated;
    }

    public void setPlatformHarborStorageTotal(String platformHarborStorageTotal) {
        this.platformHarborStorageTotal = platformHarborStorageTotal;
    }
}
