/*
 * Maps an MLab project to t_mlab_project and gathers what a notebook project needs: owner,
 * department and domain, framework image, run state, timing settings, current notebook text, saved
 * versions, attached datasets and resource settings. The current text and the datasets are linked
 * through join tables. Versions, dataset mount rows and the resource each point back here and own
 * their own foreign keys. Most associations are lazy and must be read while the session is open.
 */
package com.lannetra.server.entity;

import java.util.Date;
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
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

@Entity(name = "MLabProject")
@Table(appliesTo = "t_mlab_project", comment = "Mlab工程信息表")
@javax.persistence.Table(name = "t_mlab_project")
public class MLabProject extends BaseEntity{
    /**
     * 唯一标识，32位UUID
     */
    @Column(name = "guid", columnDefinition = "char(32) comment '唯一标识'")
    private String guid;

    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(255) comment '名称'")
    private String name;

    /**
     * 框架镜像
     */
    @Column(name = "image", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '框架镜像'")
    private String image;

    /**
     * 用户
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL comment '用户'")
    private User user;

    /**
     * 项目简介
     */
    @Column(name = "remark", columnDefinition = "varchar(1000) DEFAULT NULL COMMENT '项目简介'")
    private String remark;

    /**
     * 0表示可用，1表示删除
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * 类型：0表示公开，1表示私有
     */
    @Column(name = "type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '类型(0表示公开,1表示私有)'")
    private Integer type;

    /**
     * 状态：1运行中；0已停止（已停止包含所有非运行中状态）
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT '0' COMMENT '1运行中；0已停止（已停止包含所有非运行中状态）'")
    private Integer status;

    /**
     * 启动时间
     */
    @Column(name = "started_at", columnDefinition = "datetime DEFAULT NULL COMMENT '启动时间'")
    private Date startedAt;

    /**
     * 一个项目有多个notebook
     */
    @OneToMany(mappedBy = "mLabProject", fetch = FetchType.LAZY)
    private List<MLabNotebook> mLabNotebooks;    // 版本列表

    /**
     * 当前notebook详情
     */
    @Where(clause = "deleted = 0")
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(
            name = "t_mlab_project_text",
            joinColumns = @JoinColumn(
                    name = "project_id", referencedColumnName = "id", columnDefinition = "bigint(20)"
            ),
            inverseJoinColumns = @JoinColumn(
                    name = "text_id", referencedColumnName = "id", columnDefinition = "bigint(20)"
            )
    )
    private MLabText mLabText;  //mlab文本信息表

    /**
     * 仅包含未删除的数据集
    */
    @Where(clause = "deleted = 0")
    @ManyToMany(fetch = FetchType.LAZY,
            cascade = {
                    CascadeType.REMOVE
            })
    @JoinTable(name = "t_mlab_project_storage",
            joinColumns = @JoinColumn(name = "project_id", referencedColumnName = "id", columnDefinition = "bigint(20)"),
            inverseJoinColumns = @JoinColumn(name = "storage_id", referencedColumnName = "id", columnDefinition = "bigint(20)"))
    private List<Storage> storages;      //使用的数据集列表

    /**
     * 关闭notebook页面多久后自动回收资源;
     * 单位(分钟) 0表示禁用
     */
    @Column(name = "auto_reclaim", columnDefinition = "int(3) DEFAULT NULL COMMENT '关闭notebook页面多久后自动回收资源;单位(分钟) 0表示禁用'")
    private Integer autoReclaim;

    /**
     * notebook自动保存时间间隔单位(分钟)
     */
    @Column(name = "auto_save", columnDefinition = "int(2) DEFAULT NULL COMMENT 'notebook自动保存时间间隔单位(分钟)'")
    private Integer autoSave;

    /**
     * 部门id
     */
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门id'")
    private OrgConfigDepartment department;

    /**
     * 最近一次notebook页面探测时间戳
     */
    @Column(name = "last_probe", columnDefinition = "bigint(255) DEFAULT NULL COMMENT '最近一次notebook页面探测时间戳'")
    private Long lastProbe;

    /**
     * 管理员及用户所属管理员
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Domain domain;

    /**
     * mlab工程与存储关联信息
     */
    @OneToMany(mappedBy = "mLabProject", fetch = FetchType.LAZY)
    private List<MLabProjectStorage> mLabProjectStorage;

    /**
     * 关联mlab项目
     */
    @Where(clause = "deleted = 0")
    @OneToOne(mappedBy = "mLabProject", fetch = FetchType.LAZY)
    private Resource resource;      //资源详情设置

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public User getUser() {
        return user;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * 0 means public and 1 means private; MLabProjectFork records a copy taken from a public
     * project into a private one.
     */
    public Integer getType() {
        return type;
    }

    /**
     * 1 means running; 0 stands for every state that is not running, not only a clean stop.
     */
    public Integer getStatus() {
        return status;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    /**
     * Holds every version row that points at this project, soft-deleted ones included, because no
     * deleted filter is set. Nothing cascades, so versions are saved and removed on their own.
     */
    public List<MLabNotebook> getMLabNotebooks() {
        return mLabNotebooks;
    }

    /**
     * The current notebook content, kept apart from the saved versions and linked through
     * t_mlab_project_text. It is lazy, and cascade ALL persists, merges and removes it with the
     * project.
     */
    public MLabText getMLabText() {
        return mLabText;
    }

    /**
     * Only datasets whose own deleted column is 0 load here. The link rows live in
     * t_mlab_project_storage, the same table MLabProjectStorage maps, so rows added through this
     * list get no mount path. The cascade is REMOVE only, so a new Storage must already be saved
     * before it is linked.
     */
    public List<Storage> getStorages() {
        return storages;
    }

    /**
     * Minutes after the notebook page is closed before its resources are reclaimed; 0 turns
     * reclaiming off.
     */
    public Integer getAutoReclaim() {
        return autoReclaim;
    }

    /**
     * Interval between automatic notebook saves, in minutes.
     */
    public Integer getAutoSave() {
        return autoSave;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Long getLastProbe() {
        return lastProbe;
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * The same t_mlab_project_storage rows as getStorages, seen as entities, so each row carries
     * its mount path. This list has no deleted filter, so it can include datasets that getStorages
     * hides.
     */
    public List<MLabProjectStorage> getMLabProjectStorage() {
        return mLabProjectStorage;
    }

    /**
     * Resource owns this link through its mLabProject field, so calling setResource here writes
     * nothing; the project has to be set on the Resource instead.
     */
    public Resource getResource() {
        return resource;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 0 keeps the project active and 1 marks it deleted; the row and its links stay in place.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * Replacing this list changes no rows, because each MLabNotebook keeps its own link to the
     * project.
     */
    public void setMLabNotebooks(List<MLabNotebook> mLabNotebooks) {
        this.mLabNotebooks = mLabNotebooks;
    }

    public void setMLabText(MLabText mLabText) {
        this.mLabText = mLabText;
    }

    public void setStorages(List<Storage> storages) {
        this.storages = storages;
    }

    public void setAutoReclaim(Integer autoReclaim) {
        this.autoReclaim = autoReclaim;
    }

    public void setAutoSave(Integer autoSave) {
        this.autoSave = autoSave;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setLastProbe(Long lastProbe) {
        this.lastProbe = lastProbe;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setMLabProjectStorage(List<MLabProjectStorage> mLabProjectStorage) {
        this.mLabProjectStorage = mLabProjectStorage;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
