/*
 * Holds the limits one department has in one region of one organization. These cover storage,
 * counts and usage time for development environments, training jobs, model services and
 * hyper-parameter tuning, plus CPU, memory, GPU, per-member storage and image-registry capacity.
 * Each row ties a department, an organization and a domain through foreign keys, and every limit
 * is a plain nullable column with no logic here. For the count, time and storage columns -1 is the
 * database default and means no limit, so code reading them must handle -1 before comparing it
 * with usage.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * <p>部门配额实体类</p>
 *
 */
@Entity(name = "DepQuotas")
@Table(appliesTo = "t_account_dep_quotas", comment = "部门配额信息表")
@javax.persistence.Table(name = "t_account_dep_quotas")
public class DepQuotas extends BaseEntity {

    /**
     * The department joins through dep_id here, while DepUserQuotas and DepUsers join the same
     * department type through org_config_dep_id.
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(22) DEFAULT NULL")
    private Organization organization;

    /**
     * Nothing in the mapping makes the department and domain pair unique, so callers that expect a
     * single quota row per pair must enforce that themselves.
     */
    @Where(clause = "deleted = 0")
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * A new DepQuotas starts with every limit null in Java; the -1 values are column defaults
     * only, and a null written explicitly stays null instead of becoming unlimited.
     */
    @Column(name = "storage", columnDefinition = "int(11) DEFAULT '-1' COMMENT '存储配额 单位G'")
    private Integer storage;

    @Column(name = "resource_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '开发环境数量，-1不限个数'")
    private Integer resourceCount;

    @Column(name = "job_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '训练任务数量，-1不限个数'")
    private Integer jobCount;

    @Column(name = "model_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '模型服务数量，-1不限个数'")
    private Integer modelCount;

    /**
     * Time limits are doubles that double(20,2) stores to two decimal places, with -1.00 for
     * unlimited; timeStart is the moment these usage times are counted from.
     */
    @Column(name = "resource_time", columnDefinition = "double(20,2) DEFAULT '-1.00' COMMENT '开发环境使用时长，-1不限时长'")
    private Double resourceTime;

    @Column(name = "job_time", columnDefinition = "double(20,2) DEFAULT '-1.00' COMMENT '训练任务使用时长，-1不限时长'")
    private Double jobTime;

    @Column(name = "model_time", columnDefinition = "double(20,2) DEFAULT '-1.00' COMMENT '模型服务使用时长，-1不限时长'")
    private Double modelTime;

    @Column(name = "time_start", columnDefinition = "datetime DEFAULT NULL COMMENT '时长开始时间'")
    private Date timeStart;

    /**
     * userStorage caps each member's storage in gigabytes, separately from the department total
     * held in storage.
     */
    @Column(name = "user_storage", columnDefinition = "int(11) DEFAULT '-1' COMMENT '成员可用存储容量 单位G，-1不限'")
    private Integer userStorage;

    /**
     * cpuQuota and memoryQuota default to NULL in the database, not -1, so here null and -1 are
     * two separate states, whereas in DepUserQuotas the same columns default to -1.
     */
    @Column(name = "cpu_quota", columnDefinition = "int(5) DEFAULT NULL COMMENT 'cpu(核数)配额 -1不限个数'")
    private Integer cpuQuota;

    @Column(name = "memory_quota", columnDefinition = "int(5) DEFAULT NULL COMMENT '内存(GB)配额 -1不限个数'")
    private Integer memoryQuota;

    /**
     * gpuQuota is a JSON object kept as text, mapping each GPU type to a card count; for example a
     * type name mapped to "2" allows two cards of that type. The string is not parsed here and
     * must fit in 255 characters.
     */
    @Column(name = "gpu_quota", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '{\"gpu类型\":\"gpu块数\"} -1不限个数'")
    private String gpuQuota;

    @Column(name = "automl_count", columnDefinition = "int(5) DEFAULT '-1' COMMENT '超参调优数量，-1不限个数'")
    private Integer automlCount;

    @Column(name = "automl_time", columnDefinition = "double(20,2) DEFAULT '-1.00' COMMENT '超参调优使用时长，-1不限时长'")
    private Double automlTime;

    /**
     * harborStorage is in gigabytes like storage and userStorage, with -1 for unlimited.
     */
    @Column(name = "harbor_storage", columnDefinition = "int(11) DEFAULT '-1' COMMENT '镜像仓库容量 单位G -1不限个数'")
    private Integer harborStorage;

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Domain getDomain() {
        return domain;
    }

    public Integer getStorage() {
        return storage;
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

    public Date getTimeStart() {
        return timeStart;
    }

    public Integer getUserStorage() {
        return userStorage;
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

    public Integer getAutomlCount() {
        return automlCount;
    }

    public Double getAutomlTime() {
        return automlTime;
    }

    public Integer getHarborStorage() {
        return harborStorage;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setStorage(Integer storage) {
        this.storage = storage;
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

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public void setUserStorage(Integer userStorage) {
        this.userStorage = userStorage;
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

    public void setAutomlCount(Integer automlCount) {
        this.automlCount = automlCount;
    }

    public void setAutomlTime(Double automlTime) {
        this.automlTime = automlTime;
    }

    public void setHarborStorage(Integer harborStorage) {
        this.harborStorage = harborStorage;
    }
}
