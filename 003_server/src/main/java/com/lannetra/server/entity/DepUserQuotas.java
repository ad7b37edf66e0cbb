/*
 * Stores the CPU, memory, GPU and storage limits given to one user within one department and
 * region, one row of t_account_dep_user_quotas per set. It has the same four resource columns as
 * DepQuotas, but CPU and memory also default to -1 here, and there are no count or time limits.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * <p>部门用户间配额额度</p>
 *
 */
@Entity(name = "DepUserQuotas")
@Table(appliesTo = "t_account_dep_user_quotas", comment = "部门用户配额信息表")
@javax.persistence.Table(name = "t_account_dep_user_quotas")
public class DepUserQuotas extends BaseEntity {

    /**
     * The department joins through org_config_dep_id, as in DepUsers, while DepQuotas joins the
     * same department type through dep_id.
     */
    @Where(clause = "deleted = 0")
    @ManyToOne
    @JoinColumn(name = "org_config_dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private OrgConfigDepartment department;

    @ManyToOne
    @Where(clause = "deleted = 0")
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * Nothing in the mapping makes user, department and domain unique together, so duplicate rows
     * for one user are possible unless callers prevent them.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private User user;

    /**
     * Storage is in gigabytes with -1 for unlimited; a new object holds null in every limit until
     * it is set, because the -1 defaults live only in the columns.
     */
    @Column(name = "storage", columnDefinition = "int(11) DEFAULT '-1' COMMENT '存储数量 单位G'")
    private Integer storage;

    @Column(name = "cpu_quota", columnDefinition = "int(5) DEFAULT '-1' COMMENT 'cpu(核数)配额 -1不限个数'")
    private Integer cpuQuota;

    @Column(name = "memory_quota", columnDefinition = "int(5) DEFAULT '-1' COMMENT '内存(GB)配额 -1不限个数'")
    private Integer memoryQuota;

    /**
     * gpuQuota uses the same JSON text form as in DepQuotas and, unlike the other limits here,
     * defaults to NULL rather than -1.
     */
    @Column(name = "gpu_quota", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '{\"gpu类型\":\"gpu块数\"} -1不限个数'")
    private String gpuQuota;

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public User getUser() {
        return user;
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

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setUser(User user) {
        this.user = user;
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
