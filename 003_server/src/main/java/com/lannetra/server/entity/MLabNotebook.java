/*
 * Maps one saved version of an MLab project to t_mlab_notebook. Each row holds a version number, a
 * soft-delete flag and the owning project through mlab_project_id. The content lives in a separate
 * MLabText row tied to this one through the join table t_mlab_notebook_text, so the text is
 * fetched only when it is read.
 */
package com.lannetra.server.entity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

@Entity(name = "MLabNotebook")
@Table(appliesTo = "t_mlab_notebook", comment = "Notebook版本信息表")
@javax.persistence.Table(name = "t_mlab_notebook")
public class MLabNotebook extends BaseEntity {

    /**
     * 唯一标识
    */
    @Column(name = "guid", columnDefinition = "char(32) comment '唯一标识'")
    private String guid; //32位UUID 数据块guid

    /**
     * 版本
    */
    @Column(name = "n_version", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '版本'")
    private Long nVersion;  //版本

    /**
     * 0表示可用，1表示删除
    */
    @Column(name = "deleted", columnDefinition = "tinyint(1) comment'0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * 项目
     */
    @ManyToOne
    @JoinColumn(name = "mlab_project_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '项目id'")
    private MLabProject mLabProject;

    /**
     * mlab文本信息表
     * 经关联表一对一关联
     */
    @Where(clause = "deleted = 0")
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(
            name = "t_mlab_notebook_text",
            joinColumns = @JoinColumn(
                    name = "notebook_id", referencedColumnName = "id", columnDefinition = "bigint(20) COMMENT '项目id'"
            ),
            inverseJoinColumns = @JoinColumn(
                    name = "text_id", referencedColumnName = "id", columnDefinition = "bigint(20)"
            )
    )
    private MLabText mLabText;

    public String getGuid() {
        return guid;
    }

    /**
     * The version number is a plain value set by the caller; nothing in this class keeps it unique
     * or increasing within a project.
     */
    public Long getNVersion() {
        return nVersion;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * This field owns mlab_project_id, and MLabProject.getMLabNotebooks reads that same column
     * back, soft-deleted versions included, since that list has no filter.
     */
    public MLabProject getMLabProject() {
        return mLabProject;
    }

    /**
     * Loaded lazily, so read it while the persistence session is still open. Cascade ALL persists,
     * merges and removes the MLabText together with this version and writes its row in
     * t_mlab_notebook_text.
     */
    public MLabText getMLabText() {
        return mLabText;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setNVersion(Long nVersion) {
        this.nVersion = nVersion;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setMLabProject(MLabProject mLabProject) {
        this.mLabProject = mLabProject;
    }

    public void setMLabText(MLabText mLabText) {
        this.mLabText = mLabText;
    }
}
