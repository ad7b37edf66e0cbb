/*
 * Gathers what is needed to set a team's quota allocation: packages on offer and those already
 * picked, organization totals, the team's own quotas, current usage, upper limits, and
 * environment, job, service and automl counts and hours. A resource appears in up to four forms,
 * the organization total (org prefix), the limit (Range suffix), what is in use (Build suffix) and
 * the team value, so a reader compares them side by side, for example cpuBuild 6 against cpu 16
 * and cpuRange 32. The class only stores and returns values; none of these relations is enforced
 * here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel("团队配额分配")
public class DepAllocationResponse extends ResultResponse {
    /**
     * packages lists the choices offered and packageSelects the ones already chosen; both are
     * returned by reference and nothing here keeps the selections a subset of the offer.
     */
    @ApiModelProperty("可选套餐")
    private List<PackageModel> packages;

    @ApiModelProperty("已选套餐")
    private List<PackageModel> packageSelects;

    /**
     * The org fields give organization-wide totals, in GB for storage, memory and repository space
     * and as plain counts for CPU, per the Swagger text.
     */
    @ApiModelProperty("机构存储配额(GB)")
    private Integer orgStorage;

    @ApiModelProperty("机构CPU配额")
    private Integer orgCpu;

    @ApiModelProperty("机构内存配额(GB)")
    private Integer orgMemory;

    /**
     * orgGpu, gpuRange, gpuBuild and gpu map a String key to an Integer count instead of holding
     * one number; Map.get on an absent key returns null, so a reader must treat null as no entry
     * rather than zero.
     */
    @ApiModelProperty("机构GPU配额")
    private Map<String,Integer> orgGpu;

    @ApiModelProperty("机构镜像仓库配额(GB)")
    private Integer orgHarborStorage;

    /**
     * storageBuild is storage already allocated in GB; with orgStorage 500 and storageBuild 320,
     * 180 GB remain to hand out, though this class does no such subtraction.
     */
    @ApiModelProperty("已分配存储(GB)")
    private Integer storageBuild;

    /**
     * capacity and storage share the same Swagger label for team storage in GB, yet they are
     * independent fields that can hold different values.
     */
    @ApiModelProperty("团队存储配额(GB)")
    private Integer capacity;

    @ApiModelProperty("团队存储配额(GB)")
    private Integer storage;

    /**
     * userStorage is the per-member storage quota in GB, distinct from the team-wide figures.
     */
    @ApiModelProperty("成员存储配额(GB)")
    private Integer userStorage;

    /**
     * The count fields are Integer and the matching time fields Double hours, so 90 minutes of job
     * time reads as 1.5.
     */
    @ApiModelProperty("开发环境个数")
    private Integer resourceCount;

    @ApiModelProperty("训练任务个数")
    private Integer jobCount;

    @ApiModelProperty("模型服务个数")
    private Integer modelCount;

    @ApiModelProperty("开发环境时长(小时)")
    private Double resourceTime;

    @ApiModelProperty("训练任务时长(小时)")
    private Double jobTime;

    @ApiModelProperty("模型服务时长(小时)")
    private Double modelTime;

    /**
     * automlCount and automlTime pair up like the job and service figures, but no Range limit
     * exists for automl here.
     */
    @ApiModelProperty("自动学习个数")
    private Integer automlCount;

    @ApiModelProperty("自动学习时长(小时)")
    private Double automlTime;

    /**
     * The Range fields are upper limits; resourceCountRange 10 with resourceCount 7 leaves room
     * for 3 more environments, a comparison the class leaves to its readers.
     */
    @ApiModelProperty("开发环境个数上限")
    private Integer resourceCountRange;

    @ApiModelProperty("训练任务个数上限")
    private Integer jobCountRange;

    @ApiModelProperty("模型服务个数上限")
    private Integer modelCountRange;

    /**
     * cpuRange and memoryRange bound CPU and memory, with memory in GB; as Integer they cannot
     * express fractional cores or GB.
     */
    @ApiModelProperty("CPU上限")
    private Integer cpuRange;

    @ApiModelProperty("内存上限(GB)")
    private Integer memoryRange;

    @ApiModelProperty("GPU上限")
    private Map<String,Integer> gpuRange;

    @ApiModelProperty("镜像仓库上限(GB)")
    private Integer harborStorageRange;

    /**
     * The Build fields report what is already used; unset they stay null, and unboxing such a null
     * to int throws NullPointerException instead of reading as zero.
     */
    @ApiModelProperty("已使用CPU")
    private Integer cpuBuild;

    @ApiModelProperty("已使用内存(GB)")
    private Integer memoryBuild;

    @ApiModelProperty("已使用GPU")
    private Map<String,Integer> gpuBuild;

    @ApiModelProperty("已使用镜像仓库(GB)")
    private Integer harborStorageBuild;

    /**
     * cpu, memory, gpu and harborStorage hold the team's own quotas, with memory and repository
     * space in GB per the Swagger text.
     */
    @ApiModelProperty("团队CPU配额")
    private Integer cpu;

    @ApiModelProperty("团队内存配额(GB)")
    private Integer memory;

    /**
     * gpu is keyed like orgGpu and gpuBuild, but the Maps are separate objects, so a key present
     * in one may be absent from another.
     */
    @ApiModelProperty("团队GPU配额")
    private Map<String,Integer> gpu;

    @ApiModelProperty("团队镜像仓库配额(GB)")
    private Integer harborStorage;

    public List<PackageModel> getPackages() {
        return packages;
    }

    public List<PackageModel> getPackageSelects() {
        return packageSelects;
    }

    public Integer getOrgStorage() {
        return orgStorage;
    }

    public Integer getOrgCpu() {
        return orgCpu;
    }

    public Integer getOrgMemory() {
        return orgMemory;
    }

    public Map<String,Integer> getOrgGpu() {
        return orgGpu;
    }

    public Integer getOrgHarborStorage() {
        return orgHarborStorage;
    }

    public Integer getStorageBuild() {
        return storageBuild;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public Integer getStorage() {
        return storage;
    }

    public Integer getUserStorage() {
        return userStorage;
    }

    public Integer getResourceCount() {
        return resourceCount;
    }

    public Integer getJobCount() {
        return jobCount;
    }

    public Integer getModelCount() {
        return modelCount;
    }

    public Double getResourceTime() {
        return resourceTime;
    }

    public Double getJobTime() {
        return jobTime;
    }

    public Double getModelTime() {
        return modelTime;
    }

    public Integer getAutomlCount() {
        return automlCount;
    }

    public Double getAutomlTime() {
        return automlTime;
    }

    public Integer getResourceCountRange() {
        return resourceCountRange;
    }

    public Integer getJobCountRange() {
        return jobCountRange;
    }

    public Integer getModelCountRange() {
        return modelCountRange;
    }

    public Integer getCpuRange() {
        return cpuRange;
    }

    public Integer getMemoryRange() {
        return memoryRange;
    }

    public Map<String,Integer> getGpuRange() {
        return gpuRange;
    }

    public Integer getHarborStorageRange() {
        return harborStorageRange;
    }

    public Integer getCpuBuild() {
        return cpuBuild;
    }

    public Integer getMemoryBuild() {
        return memoryBuild;
    }

    public Map<String,Integer> getGpuBuild() {
        return gpuBuild;
    }

    public Integer getHarborStorageBuild() {
        return harborStorageBuild;
    }

    public Integer getCpu() {
        return cpu;
    }

    public Integer getMemory() {
        return memory;
    }

    public Map<String,Integer> getGpu() {
        return gpu;
    }

    public Integer getHarborStorage() {
        return harborStorage;
    }

    public void setPackages(List<PackageModel> packages) {
        this.packages = packages;
    }

    public void setPackageSelects(List<PackageModel> packageSelects) {
        this.packageSelects = packageSelects;
    }

    public void setOrgStorage(Integer orgStorage) {
        this.orgStorage = orgStorage;
    }

    public void setOrgCpu(Integer orgCpu) {
        this.orgCpu = orgCpu;
    }

    public void setOrgMemory(Integer orgMemory) {
        this.orgMemory = orgMemory;
    }

    public void setOrgGpu(Map<String,Integer> orgGpu) {
        this.orgGpu = orgGpu;
    }

    public void setOrgHarborStorage(Integer orgHarborStorage) {
        this.orgHarborStorage = orgHarborStorage;
    }

    public void setStorageBuild(Integer storageBuild) {
        this.storageBuild = storageBuild;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setStorage(Integer storage) {
        this.storage = storage;
    }

    public void setUserStorage(Integer userStorage) {
        this.userStorage = userStorage;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }

    public void setJobCount(Integer jobCount) {
        this.jobCount = jobCount;
    }

    public void setModelCount(Integer modelCount) {
        this.modelCount = modelCount;
    }

    public void setResourceTime(Double resourceTime) {
        this.resourceTime = resourceTime;
    }

    public void setJobTime(Double jobTime) {
        this.jobTime = jobTime;
    }

    public void setModelTime(Double modelTime) {
        this.modelTime = modelTime;
    }

    public void setAutomlCount(Integer automlCount) {
        this.automlCount = automlCount;
    }

    public void setAutomlTime(Double automlTime) {
        this.automlTime = automlTime;
    }

    public void setResourceCountRange(Integer resourceCountRange) {
        this.resourceCountRange = resourceCountRange;
    }

    public void setJobCountRange(Integer jobCountRange) {
        this.jobCountRange = jobCountRange;
    }

    public void setModelCountRange(Integer modelCountRange) {
        this.modelCountRange = modelCountRange;
    }

    public void setCpuRange(Integer cpuRange) {
        this.cpuRange = cpuRange;
    }

    public void setMemoryRange(Integer memoryRange) {
        this.memoryRange = memoryRange;
    }

    public void setGpuRange(Map<String,Integer> gpuRange) {
        this.gpuRange = gpuRange;
    }

    public void setHarborStorageRange(Integer harborStorageRange) {
        this.harborStorageRange = harborStorageRange;
    }

    public void setCpuBuild(Integer cpuBuild) {
        this.cpuBuild = cpuBuild;
    }

    public void setMemoryBuild(Integer memoryBuild) {
        this.memoryBuild = memoryBuild;
    }

    public void setGpuBuild(Map<String,Integer> gpuBuild) {
        this.gpuBuild = gpuBuild;
    }

    public void setHarborStorageBuild(Integer harborStorageBuild) {
        this.harborStorageBuild = harborStorageBuild;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public void setGpu(Map<String,Integer> gpu) {
        this.gpu = gpu;
    }

    public void setHarborStorage(Integer harborStorage) {
        this.harborStorage = harborStorage;
    }
}
