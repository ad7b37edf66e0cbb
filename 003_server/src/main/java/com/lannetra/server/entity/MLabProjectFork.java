/*
 * Records that a private project was copied from a public one by linking both MLabProject rows in
 * t_mlab_project_fork under a name. Both links are many-to-one, so one public project can have
 * many fork rows.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "MLabProjectFork")
@Table(appliesTo = "t_mlab_project_fork", comment = "Mlab公开项目复制信息表")
@javax.persistence.Table(name = "t_mlab_project_fork")
public class MLabProjectFork extends BaseEntity{
    /**
     * fork原公开项目
     */
    @ManyToOne
    @JoinColumn(name = "origin_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'fork原公开项目'")
    private MLabProject origin;

    /**
     * 私有项目id
     */
    @ManyToOne
    @JoinColumn(name = "project_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '私有项目id'")
    private MLabProject mLabProject;

    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;

    /**
     * The public project the copy was taken from, stored in origin_id.
     */
    public MLabProject getOrigin() {
        return origin;
    }

    /**
     * The private copy, stored in project_id; it is a separate MLabProject row with its own
     * content.
     */
    public MLabProject getMLabProject() {
        return mLabProject;
    }

    public String getName() {
        return name;
    }

    public void setOrigin(MLabProject origin) {
        this.origin = origin;
    }

    public void setMLabProject(MLabProject mLabProject) {
        this.mLabProject = mLabProject;
    }

    public void setName(String name) {
        this.name = name;
    }
}
