/*
 * Maps each link row of t_mlab_project_storage as its own entity, so a dataset attached to a
 * project can carry the path where it is mounted. MLabProject.getStorages writes to the same table
 * as a plain many-to-many.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "MLabProjectStorage")
@Table(appliesTo = "t_mlab_project_storage", comment = "Mlab工程与存储关联信息表")
@javax.persistence.Table(name = "t_mlab_project_storage")
public class MLabProjectStorage extends BaseEntity {

    /**
     * 所属项目
     */
    @ManyToOne
    @JoinColumn(name = "project_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '项目id'")
    private MLabProject mLabProject;

    /**
     * 所属数据集
     */
    @ManyToOne
    @JoinColumn(name = "storage_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '数据集id'")
    private Storage storage;

    /**
     * 挂载路径
     */
    @Column(name = "path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '挂载路径'")
    private String path;

    /**
     * Owns project_id, and MLabProject.getMLabProjectStorage reads these rows back through this
     * field.
     */
    public MLabProject getMLabProject() {
        return mLabProject;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Mount path of the dataset within the project; rows created through the many-to-many storages
     * list leave it null.
     */
    public String getPath() {
        return path;
    }

    public void setMLabProject(MLabProject mLabProject) {
        this.mLabProject = mLabProject;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
