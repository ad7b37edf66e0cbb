/*
 * Maps one row of t_resource, a development environment, to a JPA entity whose fields are all
 * exposed through plain getters and setters that do no checks or conversion. The scalar columns
 * carry MySQL-specific column definitions, which Hibernate copies verbatim into any DDL it
 * generates. The relation fields link the environment to its owner, price package, department,
 * domain, key pair and project, and to its child ports, storages, expansion records and snapshots.
 * Whether those children follow the environment on save or delete depends only on each
 * collection's cascade and orphan settings, not on code in this class.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * The entity name "Resource" is what JPQL queries use, and the JPA table is t_resource. The
 * Hibernate Table annotation must name that same table in appliesTo for its table comment to be
 * attached.
 */
@Entity(name = "Resource")
@Table(appliesTo = "t_resource", comment = "开发环境信息表")
@javax.persistence.Table(name = "t_resource")
public class Resource extends BaseEntity {
    /**
     * Only name, image and guid carry OperatorLogCompar, and each has its own message key. A new
     * field that should be handled the same way needs the annotation and a key in the same form.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(45) DEFAULT NULL COMMENT '名称'")
    private String name;
    @Column(name = "password", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '密码'")
    private String password;
    /**
     * ManyToOne defaults to eager fetching, so the owning user is loaded with every environment.
     * The user_id column allows null.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.image")
    @Column(name = "image", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '框架镜像'")
    private String image;

    /**
     * The column comment defines the codes: 0 is prepaid and 1 is postpaid. packageDuration is a
     * separate string of at most 5 characters, not a number.
     */
    @Column(name = "package_type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '0：预付费；1：后付费'")
    private Integer packageType;
    @Column(name = "package_duration", columnDefinition = "varchar(5) DEFAULT NULL COMMENT '包年包月时长'")
    private String packageDuration;
    @ManyToOne
    @JoinColumn(name = "package_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '套餐配置'")
    private PricePackage pack;
    @Column(name = "renewal", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否自动续费 0：否；1：是'")
    private Integer renewal;
    /**
     * Status is a bare integer code with no enum. Per the column comment, the negative values (-9,
     * -6, -4, -3, -2, -1) mark failure or rejection, and 0 through 6 are workflow states. Any code
     * that writes status must use these same numbers.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '资源状态-9:资源不足; -6:扩缩容资源不足 -4: 扩缩容失败 -3：恢复失败；-2:申请失败 -1：审核不通过；0：待审核；1：运行中；2：扩容待审核；3：已回收；4：资源申请中；5：恢复中；6：扩容中'")
    private Integer status;
    @Column(name = "audited_at", columnDefinition = "datetime DEFAULT NULL COMMENT '审核时间'")
    private Date auditedAt;
    @Column(name = "started_at", columnDefinition = "datetime DEFAULT NULL COMMENT '启动时间'")
    private Date startedAt;
    @Column(name = "reclaimed_at", columnDefinition = "datetime DEFAULT NULL COMMENT '回收时间'")
    private Date reclaimedAt;
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL")
    private String guid;
    /**
     * Soft-delete flag: 0 means usable and 1 means deleted. The DEFAULT '0' only applies when the
     * INSERT leaves the column out. If Hibernate writes the column with a null value, null is
     * stored instead.
     */
    @Where(clause = "deleted = 0")
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * Port owns the foreign key through its entityId attribute. Fetching is eager, so the ports
     * load in the same query or session step as the environment. Cascade ALL persists, merges and
     * deletes the ports along with it.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "entityId", fetch = FetchType.EAGER)
    private List<Port> ports;
    /**
     * Because orphanRemoval is set, removing a ResourceStorage from this list deletes its row on
     * flush. Deleting the environment deletes all of its storages.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "resource", orphanRemoval = true)
    private List<ResourceStorage> storages;
    /**
     * This side has no cascade and keeps the default lazy fetch. Saving or deleting an environment
     * leaves its expansion rows untouched. Reading the list after the session closes throws
     * LazyInitializationException.
     */
    @OneToMany(mappedBy = "resource")
    private List<ResourceExpansion> expansions;
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;
    /**
     * A MySQL tinyint holds -128 to 127 whatever display width is given, so replicas and pods must
     * stay in that range to be stored.
     */
    @Column(name = "replicas", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '分布式训练节点数'")
    private Integer replicas;
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
    /**
     * Cascade ALL without orphanRemoval: deleting the environment deletes its snapshots. Dropping
     * a snapshot from this list only unlinks it in memory and does not delete its row.
     */
    @OneToMany(mappedBy = "resource", cascade = CascadeType.ALL)
    private List<ResourceSnap> resourceSnaps;
    /**
     * Resource owns this one-to-one link through mlab_project_id. Setting or clearing the field
     * changes that column on the next flush.
     */
    @OneToOne
    @JoinColumn(name = "mlab_project_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'MLAB项目'")
    private MLabProject mLabProject;
    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;
    @Column(name = "snap_status", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0未启用，1开启定时快照'")
    private Integer snapStatus;
    @Column(name = "initial_image", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '初始镜像'")
    private String initialImage;
    /**
     * Unsigned tinyint in the range 0 to 5, where a larger number means higher priority. It
     * defaults to 0 only when the column is omitted from the INSERT.
     */
    @Column(name = "priority", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '优先级 0-5优先级依次递增'")
    private Integer priority;
    /**
     * No column name is given, so the column name comes from the naming strategy applied to the
     * field name license.
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'MATLAB LICENSE 地址'")
    private String license;
    @Column(name = "log_dir", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'tensorboard logDir'")
    private String logDir;
    @Column(name="tensorboard_state", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT 'tensorboard 开启或关闭 0:关闭;1:开启'")
    private Integer tensorboardState;
    @Column(name="pods", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '当前环境namespace下pod数量'")
    private Integer pods;
    /**
     * Mapped to bit(1). A null Boolean written by Hibernate is stored as NULL, not as the b'0'
     * default.
     */
    @Column(name="privileged", columnDefinition = "bit(1) DEFAULT b'0' COMMENT '环境是否开启privileged'")
    private Boolean privileged;
    /**
     * The key pair link and keyPairStatus are separate columns. By the column comment, 0 means
     * unbound and 1 means bound, and code that changes one must update the other to match.
     */
    @ManyToOne
    @JoinColumn(name = "key_pair_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '密钥对'")
    private TKeyPair tKeyPair;
    @Column(name = "key_pair_status", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '绑定状态：0：未绑定；1：正常'")
    private Integer keyPairStatus;


    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public User getUser() {
        return user;
    }

    public String getImage() {
        return image;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public String getPackageDuration() {
        return packageDuration;
    }

    public PricePackage getPack() {
        return pack;
    }

    public Integer getRenewal() {
        return renewal;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getAuditedAt() {
        return auditedAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getReclaimedAt() {
        return reclaimedAt;
    }

    public String getRemark() {
        return remark;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * Returns the eagerly loaded port list as it is held, so changes to it are tracked and
     * cascaded on the next flush.
     */
    public List<Port> getPorts() {
        return ports;
    }

    /**
     * Removing entries from this list deletes those storage rows on flush because of
     * orphanRemoval.
     */
    public List<ResourceStorage> getStorages() {
        return storages;
    }

    public List<ResourceExpansion> getExpansions() {
        return expansions;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public Domain getDomain() {
        return domain;
    }

    public List<ResourceSnap> getResourceSnaps() {
        return resourceSnaps;
    }

    public MLabProject getMLabProject() {
        return mLabProject;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getSnapStatus() {
        return snapStatus;
    }

    public String getInitialImage() {
        return initialImage;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getLicense() {
        return license;
    }

    public String getLogDir() {
        return logDir;
    }

    public Integer getTensorboardState() {
        return tensorboardState;
    }

    public Integer getPods() {
        return pods;
    }

    public Boolean getPrivileged() {
        return privileged;
    }

    public TKeyPair getTKeyPair() {
        return tKeyPair;
    }

    public Integer getKeyPairStatus() {
        return keyPairStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }

    public void setPackageDuration(String packageDuration) {
        this.packageDuration = packageDuration;
    }

    public void setPack(PricePackage pack) {
        this.pack = pack;
    }

    public void setRenewal(Integer renewal) {
        this.renewal = renewal;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setAuditedAt(Date auditedAt) {
        this.auditedAt = auditedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setReclaimedAt(Date reclaimedAt) {
        this.reclaimedAt = reclaimedAt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setPorts(List<Port> ports) {
        this.ports = ports;
    }

    /**
     * With orphanRemoval on, Hibernate expects a managed entity's list instance to be kept and
     * changed in place. Swapping in a new list on a loaded environment can make the flush fail.
     */
    public void setStorages(List<ResourceStorage> storages) {
        this.storages = storages;
    }

    public void setExpansions(List<ResourceExpansion> expansions) {
        this.expansions = expansions;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setResourceSnaps(List<ResourceSnap> resourceSnaps) {
        this.resourceSnaps = resourceSnaps;
    }

    public void setMLabProject(MLabProject mLabProject) {
        this.mLabProject = mLabProject;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSnapStatus(Integer snapStatus) {
        this.snapStatus = snapStatus;
    }

    public void setInitialImage(String initialImage) {
        this.initialImage = initialImage;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public void setTensorboardState(Integer tensorboardState) {
        this.tensorboardState = tensorboardState;
    }

    public void setPods(Integer pods) {
        this.pods = pods;
    }

    public void setPrivileged(Boolean privileged) {
        this.privileged = privileged;
    }

    public void setTKeyPair(TKeyPair tKeyPair) {
        this.tKeyPair = tKeyPair;
    }

    public void setKeyPairStatus(Integer keyPairStatus) {
        this.keyPairStatus = keyPairStatus;
    }
}
