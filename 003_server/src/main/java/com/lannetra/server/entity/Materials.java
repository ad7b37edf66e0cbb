/*
 * Maps one row of t_materials, a metering record that ties a resource id to the organization,
 * user, department, domain and price package it is billed under. It also records the billing mode,
 * duration, charge times, storage quantity and unit price. The persistence provider resolves each
 * many-to-one field, including the self link to a parent record, from its foreign key column:
 * org_id, user_id, dep_id, domain_id, package_id or parent_id. All state sits in plain fields
 * behind getters and setters with no logic between them, and the class extends BaseEntity for its
 * shared mapping.
 */
package com.lannetra.server.entity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

/**
 * The entity name Materials is the name JPQL queries use. The javax Table annotation sets the
 * physical table, while the Hibernate Table annotation, whose appliesTo must match that same name,
 * only attaches the table comment during schema generation.
 */
@Entity(name = "Materials")
@Table(appliesTo = "t_materials", comment = "计量信息表")
@javax.persistence.Table(name = "t_materials")
public class Materials extends BaseEntity {
    /**
     * Every columnDefinition here is used only when the schema is generated, so editing one does
     * not change an existing table. resourceId is a plain number rather than a mapped relation, so
     * no join or foreign key backs it.
     */
    @Column(columnDefinition = "bigint(20) DEFAULT NULL COMMENT '资源id'")
    private Long resourceId;

    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "org_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织id'")
    private Organization organization;

    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户id'")
    private User user;

    /**
     * ManyToOne fetches eagerly by default, so loading a record also loads its price package from
     * package_id, and the same holds for the other many-to-one fields.
     */
    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "package_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '套餐id'")
    private PricePackage pack;

    /**
     * Per the column comment, 0 means no auto renewal and 1 means auto renewal; null can also be
     * stored.
     */
    @Column(name = "renewal", columnDefinition = "int(1) DEFAULT NULL COMMENT '是否自动续费 0：否；1：是'")
    private Integer renewal;

    /**
     * Billing mode code: 0 yearly, 1 monthly, 2 pay as you go, 3 weekly. packageDuration holds the
     * length for the yearly and monthly modes.
     */
    @Column(name = "package_type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0：包年；1：包月；2：按量,3:包周'")
    private Integer packageType;

    @Column(name = "package_duration", columnDefinition = "int(11) DEFAULT NULL COMMENT '包年包月时长'")
    private Integer packageDuration;

    /**
     * costTime is the charge time and lastedAt the last time; both are mapped as datetime without
     * a temporal annotation.
     */
    @Column(name = "cost_time", columnDefinition = "datetime DEFAULT NULL COMMENT '扣费时间'")
    private Date costTime;

    @Column(name = "lasted_at", columnDefinition = "datetime DEFAULT NULL COMMENT '最后时间'")
    private Date lastedAt;

    /**
     * Self reference to another row of the same table, which the column comment ties to making up
     * a price difference. Because the link is eager, each load follows the whole chain of parents.
     */
    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "parent_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '主要用于补差价时对应的父id(v1.2版本)'")
    private Materials parentMaterials;

    @Column(name = "operation", columnDefinition = "varchar(255) DEFAULT '' COMMENT '记录当前状态'")
    private String operation;

    /**
     * Service kind code from the column comment: 0 training environment, 1 training task, 2
     * storage service, 3 model service, 4 distributed training task, 5 distributed training
     * environment, 6 autoML, 7 annotation, 8 LLM fine-tuning, 9 text-to-image fine-tuning. The
     * database default is 0.
     */
    @Column(name = "type", columnDefinition = "int(2) DEFAULT '0' COMMENT '0表示\"训练环境\"，1表示\"训练任务\",2表示\"存储服务\"，3表示模型服务,4表示训练任务分布式，5表示训练环境分布式, 6autoML, 7标注, 8模型微调LLM, 9模型微调文生图'")
    private Integer type;

    /**
     * storageNum is the storage quantity and storageCost its unit price. Both are nullable Double,
     * so unboxing either in arithmetic throws if it was never set.
     */
    @Column(name = "storage_num", columnDefinition = "double DEFAULT NULL COMMENT '存储数量'")
    private Double storageNum;

    @Column(name = "storage_cost", columnDefinition = "double DEFAULT NULL COMMENT '存储单价'")
    private Double storageCost;

    @Column(name = "resource_instance", columnDefinition = "int(11) DEFAULT '1' COMMENT '实例数量'")
    private Integer resourceInstance;
    /**
     * Each new instance gets a random 36-character UUID string, which fits char(36) NOT NULL. When
     * a row is loaded, the stored value replaces the one generated at construction.
     */
    @Column(name = "guid", columnDefinition = "char(36) NOT NULL comment '唯一标识'")
    private String guid = UUID.randomUUID().toString();
    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "dep_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(referencedColumnName = "id", name = "domain_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * Reclaim reminder time; the column comment says only the management side uses it.
     */
    @Column(name = "remind_at", columnDefinition = "datetime DEFAULT NULL COMMENT '回收提醒时间(只有管理端有用到)'")
    private Date remindAt;
    /**
     * The column comment marks this as a Kubernetes uid, limited to 36 characters.
     */
    @Column(name = "uid", columnDefinition = "char(36) DEFAULT NULL COMMENT 'k8s uid'", length = 36)
    private String uid;

    public Long getResourceId() {
        return resourceId;
    }

    public Organization getOrganization() {
        return organization;
    }

    public User getUser() {
        return user;
    }

    public PricePackage getPack() {
        return pack;
    }

    public Integer getRenewal() {
        return renewal;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public Integer getPackageDuration() {
        return packageDuration;
    }

    public Date getCostTime() {
        return costTime;
    }

    public Date getLastedAt() {
        return lastedAt;
    }

    public Materials getParentMaterials() {
        return parentMaterials;
    }

    public String getOperation() {
        return operation;
    }

    public Integer getType() {
        return type;
    }

    public Double getStorageNum() {
        return storageNum;
    }

    public Double getStorageCost() {
        return storageCost;
    }

    public Integer getResourceInstance() {
        return resourceInstance;
    }

    public String getGuid() {
        return guid;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public Date getRemindAt() {
        return remindAt;
    }

    public String getUid() {
        return uid;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setPack(PricePackage pack) {
        this.pack = pack;
    }

    public void setRenewal(Integer renewal) {
        this.renewal = renewal;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }

    public void setPackageDuration(Integer packageDuration) {
        this.packageDuration = packageDuration;
    }

    public void setCostTime(Date costTime) {
        this.costTime = costTime;
    }

    public void setLastedAt(Date lastedAt) {
        this.lastedAt = lastedAt;
    }

    public void setParentMaterials(Materials parentMaterials) {
        this.parentMaterials = parentMaterials;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStorageNum(Double storageNum) {
        this.storageNum = storageNum;
    }

    public void setStorageCost(Double storageCost) {
        this.storageCost = storageCost;
    }

    public void setResourceInstance(Integer resourceInstance) {
        this.resourceInstance = resourceInstance;
    }

    /**
     * Replaces the UUID made at construction; because the column is NOT NULL, a null here fails on
     * insert.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setRemindAt(Date remindAt) {
        this.remindAt = remindAt;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
