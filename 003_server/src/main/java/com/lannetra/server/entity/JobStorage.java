/*
 * Maps one storage mount of a job version to t_job_storages, linking a JobVersion and a Storage by
 * id and recording the mount path; JobVersion reaches these rows through a cascading one-to-many.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "JobStorage")
@org.hibernate.annotations.Table(appliesTo="t_job_storages", comment = "作业存储信息表")
@Table(name = "t_job_storages")
public class JobStorage extends BaseEntity {

    /**
     * This side holds the job_version_id foreign key, so it must be set for the row to be linked
     * to its version.
     */
    @ManyToOne
    @JoinColumn(name = "job_version_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '任务版本'")
    private JobVersion jobVersion;

    @ManyToOne
    @JoinColumn(name = "storage_id", referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '存储'")
    private Storage storage;

    @Column(name = "path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '挂载路径'")
    private String path;

}
