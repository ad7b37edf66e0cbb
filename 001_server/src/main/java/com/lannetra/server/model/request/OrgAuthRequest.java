/*
 * A plain request bean that carries an organisation's resource quotas: limits and allowed package
 * ids for dev environments, training jobs and models, annotation packages, and storage, CPU,
 * memory, GPU, sync and image-registry capacity values. It has only getters and setters, with no
 * validation, defaults or derived values, so every field stays null until set. The "required"
 * flags on the annotations only feed the generated API docs and are not checked here. Lists and
 * the map are stored by reference as passed, so the caller and this object share them.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(value = "OrgAuthRequest",description = "修改组织基本信息")
public class OrgAuthRequest {

    @ApiModelProperty(value = "编号",required = true)
    private Long id;

    /**
     * Boxed so that an absent value stays null; code that enforces the limit must treat both null
     * and -1 as unlimited before comparing against a real count.
     */
    @ApiModelProperty(value = "开发环境个数(空或者-1表示不限个数)",required = true)
    private Integer resource_count;

    /**
     * Optional, so it may be null as well as empty; holds package ids as Long values.
     */
    @ApiModelProperty(value = "开发环境套餐列表",required = false)
    private List<Long> resource_package;

    /**
     * Same null-or-minus-one rule as the dev environment count.
     */
    @ApiModelProperty(value = "模型训练个数(空或者-1表示不限个数)",required = true)
    private Integer job_count;

    @ApiModelProperty(value = "模型训练套餐列表",required = false)
    private List<Long> job_package;

    @ApiModelProperty(value = "训练模型个数(空或者-1表示不限个数)",required = true)
    private Integer model_count;

    @ApiModelProperty(value = "训练模型套餐列表",required = false)
    private List<Long> model_package;

    /**
     * Annotation packages have a package list but no matching count field, unlike the other three
     * resource kinds.
     */
    @ApiModelProperty(value = "数据标注套餐列表",required = false)
    private List<Long> annotation_package;

    @ApiModelProperty(value = "存储大小",required = true)
    private Integer storage;

    /**
     * Integer rather than int, so an omitted status arrives as null instead of 0, which would mean
     * disabled.
     */
    @ApiModelProperty(value = "区域状态 0: 禁用 1:启用")
    private Integer domainStatus;

    @ApiModelProperty(value = "cpu")
    private Integer cpu;

    @ApiModelProperty(value = "memory")
    private Integer memory;

    /**
     * Keys are GPU names and values are counts, e.g. {"gpuName": 2} asks for two cards of that
     * type; duplicate names collapse to one map entry.
     */
    @ApiModelProperty(value = "gpu(示例{\"名称\":\"个数\"})")
    private Map<String,Integer> gpu;

    /**
     * A Boolean, so it can be true, false or null when the client leaves it out.
     */
    @ApiModelProperty(value = "是否同步")
    private Boolean sync;

    @ApiModelProperty(value = "镜像仓库容量 单位G")
    private Integer harborStorage;

    public Long getId() {
        return id;
    }

    public Integer getResource_count() {
        return resource_count;
    }

    /**
     * Returns the stored list itself, so changing it changes this request.
     */
    public List<Long> getResource_package() {
        return resource_package;
    }

    public Integer getJob_count() {
        return job_count;
    }

    public List<Long> getJob_package() {
        return job_package;
    }

    public Integer getModel_count() {
        return model_count;
    }

    public List<Long> getModel_package() {
        return model_package;
    }

    public List<Long> getAnnotation_package() {
        return annotation_package;
    }

    public Integer getStorage() {
        return storage;
    }

    public Integer getDomainStatus() {
        return domainStatus;
    }

    public Integer getCpu() {
        return cpu;
    }

    public Integer getMemory() {
        return memory;
    }

    public Map<String, Integer> getGpu() {
        return gpu;
    }

    public Boolean getSync() {
        return sync;
    }

    public Integer getHarborStorage() {
        return harborStorage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setResource_count(Integer resource_count) {
        this.resource_count = resource_count;
    }

    public void setResource_package(List<Long> resource_package) {
        this.resource_package = resource_package;
    }

    public void setJob_count(Integer job_count) {
        this.job_count = job_count;
    }

    public void setJob_package(List<Long> job_package) {
        this.job_package = job_package;
    }

    public void setModel_count(Integer model_count) {
        this.model_count = model_count;
    }

    public void setModel_package(List<Long> model_package) {
        this.model_package = model_package;
    }

    public void setAnnotation_package(List<Long> annotation_package) {
        this.annotation_package = annotation_package;
    }

    public void setStorage(Integer storage) {
        this.storage = storage;
    }

    public void setDomainStatus(Integer domainStatus) {
        this.domainStatus = domainStatus;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public void setGpu(Map<String, Integer> gpu) {
        this.gpu = gpu;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public void setHarborStorage(Integer harborStorage) {
        this.harborStorage = harborStorage;
    }
}
