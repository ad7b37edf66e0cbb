/*
 * Maps a share row that gives a department access to a Harbor project.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Sharing of a Harbor project with a department; one row per project and department.
 */
@Entity(name = "HarborProjectDept")
@Table(appliesTo = "t_harbor_project_dept", comment = "镜像仓库项目共享部门表")
@javax.persistence.Table(name = "t_harbor_project_dept")
@Getter
@Setter
public class HarborProjectDept extends BaseEntity {

    /**
     * Holds the Harbor-side project id as a plain column, the same kind of value as
     * HarborProject.projectId, not the HarborProject row id.
     */
    @Column(name = "project_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'harbor项目id'")
    private Long projectId;

    /**
     * A stored copy of the name, not read through a join, so this entity does not keep it in step
     * with the project.
     */
    @Column(name = "project_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '项目名称'")
    private String projectName;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;
}
