/*
 * Records one audited user operation as a row of t_operation_log. The row holds who acted, from
 * which IP and region, what was done, which resources were touched, how long it took and the
 * result code. resourceType tags the platform module with a numeric code. Each entry also links
 * many-to-one to an Organization, an OrgConfigDepartment and a Domain. The organization is loaded
 * lazily, while the department and domain are loaded eagerly by default.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 操作日志信息表
 *
 */
@Entity(name="OperationLog")
@org.hibernate.annotations.Table(appliesTo = "t_operation_log",comment = "操作日志信息表")
@Table(name = "t_operation_log")
public class OperationLog extends BaseEntity{
    /**
     * 姓名
     */
    @Column(name = "name", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '姓名'")
    private String name;

    /**
     * 用户名
     */
    @Column(name = "username", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '用户名'")
    private String username;

    /**
     * 操作IP
     */
    @Column(name = "operation_ip", columnDefinition = "varchar(15) DEFAULT NULL COMMENT '操作IP'")
    private String operationIp;

    /**
     * 所在地域
     */
    @Column(name = "address", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '所在地域'")
    private String address;

    /**
     * 操作内容
     */
    @Column(name = "content", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作内容'")
    private String content;

    /**
     * 操作对象guid列表
     */
    @Column(name = "resource_guid", columnDefinition = "text DEFAULT NULL COMMENT '操作对象guid列表'")
    private String resourceGuid;

    /**
     * 操作对象
     */
    @Column(name = "resource_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作对象'")
    private String resourceName;

    /**
     * 类型0开发环境,1模型训练,2存储服务,3数据标注,4模型管理,5模型服务,6镜像仓库,7超参调优,8数据集
     */
    @Column(name = "resource_type", columnDefinition = "int(11) DEFAULT NULL COMMENT '类型0开发环境,1模型训练,2存储服务,3数据标注,4模型管理,5模型服务,6镜像仓库,7超参调优,8数据集'")
    private Integer resourceType;

    /**
     * 耗时
     */
    @Column(name = "duration", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '耗时'")
    private Long duration;

    /**
     * 操作结果
     */
    @Column(name = "res", columnDefinition = "int(11) DEFAULT NULL COMMENT '操作结果'")
    private Integer res;

    /**
     * 错误信息
     */
    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    /**
     * 组织
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    /**
     * 部门
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    /**
     * 区域
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getOperationIp() {
        return operationIp;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    /**
     * Several resource guids are packed into one text column, and this class does not define how
     * they are separated.
     */
    public String getResourceGuid() {
        return resourceGuid;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Module codes: 0 development environment, 1 model training, 2 storage service, 3 data
     * labeling, 4 model management, 5 model service, 6 image registry, 7 hyperparameter tuning, 8
     * dataset.
     */
    public Integer getResourceType() {
        return resourceType;
    }

    /**
     * Elapsed time stored as a Long. The unit is not fixed by this class.
     */
    public Long getDuration() {
        return duration;
    }

    /**
     * Result code of the operation. Its values are not defined in this class.
     */
    public Integer getRes() {
        return res;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Lazily fetched, so the returned object may be a proxy whose first use loads the row. That
     * needs an open persistence session, and outside one Hibernate throws
     * LazyInitializationException.
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * The department and domain use the default eager many-to-one fetch, so they are read together
     * with the log row.
     */
    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOperationIp(String operationIp) {
        this.operationIp = operationIp;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setRes(Integer res) {
        this.res = res;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * None of the three associations cascades, so the Organization, department and Domain must
     * already be persistent when the log is flushed.
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
