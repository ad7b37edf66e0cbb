/*
 * Maps each row of t_storage, one storage volume record, as a JPA entity whose methods only read
 * and write fields, so all behaviour lives in the mapping annotations. Each storage points to an
 * owning user, a domain, a department and an optional key pair, and keeps its ports, access
 * password, capacity, status and type as columns. Department sharing lives in
 * t_storage_department, which is reached both as a plain join list and as StorageDept entities
 * that carry a read/write flag. Links to resources, services, job versions and projects go through
 * join tables whose targets are filtered to rows with deleted = 0. Expansion history and
 * annotations are child rows cascaded from this entity.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * 存储信息
 */
@Entity(name = "Storage")
@Table(appliesTo = "t_storage", comment = "存储信息表")
@javax.persistence.Table(name = "t_storage")
public class Storage extends BaseEntity {

    /**
     * Storage name, up to 255 characters by the column definition; it is the only field in this
     * class tagged with OperatorLogCompar.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '存储名称'")
    private String name;

    /**
     * The column comment calls this value the namespace; at most 32 characters fit.
     */
    @Column(name = "guid", columnDefinition = "varchar(32) DEFAULT NULL COMMENT 'namespace'")
    private String guid;

    /**
     * Owning user, stored as user_id; a ManyToOne with no fetch setting is loaded eagerly by JPA
     * default, so the user comes with each storage.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;

    /**
     * Size of the volume as an unsigned int column; null is allowed, and this class does not give
     * the unit.
     */
    @Column(name = "capacity", columnDefinition = "int(10) UNSIGNED DEFAULT NULL COMMENT '容量'")
    private Integer capacity;
    /**
     * Ports are held as strings of at most five characters, enough for any port up to 65535;
     * nothing here checks that the text is numeric.
     */
    @Column(name = "web_port", columnDefinition = "varchar(5) DEFAULT NULL COMMENT 'web管理端口'")
    private String webPort;
    @Column(name = "ssh_port", columnDefinition = "varchar(5) DEFAULT NULL COMMENT 'ssh登陆端口'")
    private String sshPort;
    /**
     * By the column comment, one password serves both the web and the SSH management access; at
     * most 50 characters.
     */
    @Column(name = "password", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '可视化管理工具访问密码(web和ssh密码相同)'")
    private String password;
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否已删除0：否，1：是'")
    private Integer deleted = 0;
    /**
     * Lifecycle state as listed in the column comment: -9 insufficient resources, -1 request
     * failed, 0 requesting, 1 normal, 2 stopped; the Java field starts null.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '状态 -9:资源不足 -1：申请失败 0：申请中 1：正常 2：停止'")
    private Integer status;
    //部门
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch = FetchType.LAZY)
    @JoinTable(name = "t_storage_department", joinColumns = {
            @JoinColumn(name = "storage_id")},
            inverseJoinColumns = {@JoinColumn(name = "dept_id") })
    private List<OrgConfigDepartment> departments = new ArrayList<>();
    /**
     * Sharing flag, 0 not shared and 1 shared; the departments a storage is shared with sit in
     * t_storage_department, mapped both by the departments list above and by storageDepts below.
     */
    @Column(name = "shared", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否共享 0:否 1:是'")
    private Integer shared;

    /**
     * Inverse side owned by ResourceStorage.storage, and jobStorages and serviceStorages work the
     * same way; CascadeType.ALL carries persist, merge and remove of this storage on to those
     * rows, and unlike departments these lists are null on a new instance until set or loaded.
     */
    @OneToMany(mappedBy = "storage", cascade = CascadeType.ALL)
    private List<ResourceStorage> resourceStorages;

    @OneToMany(mappedBy = "storage", cascade = CascadeType.ALL)
    private List<JobStorage> jobStorages;

    @OneToMany(mappedBy = "storage", cascade = CascadeType.ALL)
    private List<ServiceStorage> serviceStorages;

    /**
     * Region of the storage, stored as domain_id and, as a ManyToOne without a fetch setting,
     * loaded eagerly.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id",referencedColumnName = "id" ,columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    /**
     * Expansion history, one StorageExpansion row per recorded capacity change; cascade ALL
     * removes that history when this storage is removed.
     */
    @OneToMany(mappedBy ="storage" , cascade = CascadeType.ALL )
    private List<StorageExpansion> expansions;

    /**
     * Default mount path, at most 32 characters.
     */
    @Column(name = "mount_path", columnDefinition = "varchar(32) DEFAULT NULL COMMENT '默认挂载路径'")
    private String mountPath;

    /**
     * Visibility, 0 private and 1 public, kept apart from the shared flag.
     */
    @Column(name = "exposed", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '是否公开 0:私有; 1:公开'")
    private Integer exposed;

    /**
     * Only projects whose own deleted column is 0 are loaded here, and a NULL deleted also fails
     * that SQL test; CascadeType.REMOVE makes removing this storage through the entity manager
     * remove each loaded project too, while persist and merge are not cascaded.
     */
    @Where(clause = "deleted = 0")
    @ManyToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @JoinTable(name = "t_mlab_project_storage", joinColumns = {@JoinColumn(name = "storage_id", referencedColumnName = "id")},
            inverseJoinColumns = {@JoinColumn(name = "project_id", referencedColumnName = "id")})
    private List<MLabProject> mLabProjects;

    /**
     * Backend type code, with the values 1, 2 and 3 named in the column comment.
     */
    @Column(name = "type", columnDefinition = "tinyint(3) UNSIGNED DEFAULT '1' COMMENT '类型 1GFS;2CEPH；3longhorn'")
    private Integer type;

    /**
     * Single owning department in dep_id, separate from the departments list that records sharing.
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    /**
     * Resources here, and services and job versions below, are read through their own join tables
     * keyed by storage_id, each filtered to targets with deleted = 0; none of these three lists
     * cascades any operation.
     */
    @Where(clause = "deleted = 0")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_resource_storages", joinColumns = {@JoinColumn(name = "storage_id", referencedColumnName = "id")},
            inverseJoinColumns = {@JoinColumn(name = "resource_id", referencedColumnName = "id")})
    private List<Resource> resources;

    @Where(clause = "deleted = 0")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_service_storages", joinColumns = {@JoinColumn(name = "storage_id", referencedColumnName = "id")},
            inverseJoinColumns = {@JoinColumn(name = "service_id", referencedColumnName = "id")})
    private List<Service> services;

    /**
     * The inverse join column is job_version_id, so this list holds JobVersion rows rather than
     * jobs.
     */
    @Where(clause = "deleted = 0")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "t_job_storages", joinColumns = {@JoinColumn(name = "storage_id", referencedColumnName = "id")},
            inverseJoinColumns = {@JoinColumn(name = "job_version_id", referencedColumnName = "id")})
    private List<JobVersion> jobVersions;

    /**
     * With orphanRemoval, taking a StorageDept out of this list deletes its row at flush; on a
     * loaded storage change this list in place, since Hibernate rejects a
     * cascade-all-delete-orphan collection that is swapped for a new instance.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "storage", fetch = FetchType.LAZY,  orphanRemoval = true)
    private List<StorageDept> storageDepts;

    /**
     * Annotations follow the same orphan-removal rule as storageDepts.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "storage", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<Annotation> annotations;

    /**
     * Bound key pair in key_pair_id; keyPairStatus records the binding state separately and is not
     * changed when this reference changes.
     */
    @ManyToOne
    @JoinColumn(name = "key_pair_id",referencedColumnName = "id" ,columnDefinition = "bigint(20) DEFAULT NULL COMMENT '密钥对'")
    private TKeyPair tKeyPair;

    /**
     * Binding state, 0 unbound and 1 normal by the column comment; the database default is 0 but
     * the Java field starts null.
     */
    @Column(name = "key_pair_status", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '绑定状态：0：未绑定；1：正常'")
    private Integer keyPairStatus;

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public User getUser() {
        return user;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getWebPort() {
        return webPort;
    }

    public String getSshPort() {
        return sshPort;
    }

    public String getPassword() {
        return password;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Not null on a new instance thanks to the initializer, though setDepartments can replace it
     * with null.
     */
    public List<OrgConfigDepartment> getDepartments() {
        return departments;
    }

    public Integer getShared() {
        return shared;
    }

    public List<ResourceStorage> getResourceStorages() {
        return resourceStorages;
    }

    public List<JobStorage> getJobStorages() {
        return jobStorages;
    }

    public List<ServiceStorage> getServiceStorages() {
        return serviceStorages;
    }

    public Domain getDomain() {
        return domain;
    }

    public List<StorageExpansion> getExpansions() {
        return expansions;
    }

    public String getMountPath() {
        return mountPath;
    }

    public Integer getExposed() {
        return exposed;
    }

    public List<MLabProject> getMLabProjects() {
        return mLabProjects;
    }

    public Integer getType() {
        return type;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<JobVersion> getJobVersions() {
        return jobVersions;
    }

    public List<StorageDept> getStorageDepts() {
        return storageDepts;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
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

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public void setSshPort(String sshPort) {
        this.sshPort = sshPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Setting 1 marks the storage deleted while keeping the row, so none of the remove cascades
     * above fire.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Replaces the whole join list; on the next flush Hibernate rewrites this storage's rows in
     * t_storage_department to match it.
     */
    public void setDepartments(List<OrgConfigDepartment> departments) {
        this.departments = departments;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public void setResourceStorages(List<ResourceStorage> resourceStorages) {
        this.resourceStorages = resourceStorages;
    }

    public void setJobStorages(List<JobStorage> jobStorages) {
        this.jobStorages = jobStorages;
    }

    public void setServiceStorages(List<ServiceStorage> serviceStorages) {
        this.serviceStorages = serviceStorages;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setExpansions(List<StorageExpansion> expansions) {
        this.expansions = expansions;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public void setExposed(Integer exposed) {
        this.exposed = exposed;
    }

    public void setMLabProjects(List<MLabProject> mLabProjects) {
        this.mLabProjects = mLabProjects;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public void setJobVersions(List<JobVersion> jobVersions) {
        this.jobVersions = jobVersions;
    }

    /**
     * Because of orphanRemoval, pass a list here only for a new storage; for a loaded one, alter
     * the list returned by getStorageDepts instead.
     */
    public void setStorageDepts(List<StorageDept> storageDepts) {
        this.storageDepts = storageDepts;
    }

    /**
     * The same orphan-removal rule as setStorageDepts applies to annotations.
     */
    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public void setTKeyPair(TKeyPair tKeyPair) {
        this.tKeyPair = tKeyPair;
    }

    /**
     * Changes only the status flag; setTKeyPair does not touch it, and this does not touch the key
     * pair.
     */
    public void setKeyPairStatus(Integer keyPairStatus) {
        this.keyPairStatus = keyPairStatus;
    }
}
