/*
 * Links a department to a container-image registry project. It holds the registry's numeric
 * project id, a repository path in project/image form, and a type saying which use the images
 * serve. The department link is many-to-one and loads eagerly by JPA default.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "FrameDepartment")
@Table(appliesTo = "t_frame_department", comment = "流水线记录信息表")
@javax.persistence.Table(name = "t_frame_department")
public class FrameDepartment extends BaseEntity {


    @ManyToOne
    @JoinColumn(name = "department_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '对应部门id'")
    private OrgConfigDepartment department;

    /**
     * Integer id assigned by the registry, kept separate from this row's own id.
     */
    @Column(name = "project_id", columnDefinition = "int(11) DEFAULT NULL COMMENT 'harbor project id'")
    private Integer projectId;

    @Column(name = "repository", columnDefinition = "varchar(100) DEFAULT NULL COMMENT 'harbor project/image'")
    private String repository;

    /**
     * 0 for training environments and training jobs, 1 for model services.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0:训练环境和训练任务 1:模型服务'")
    private Integer type;


    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getRepository() {
        return repository;
    }

    public Integer getType() {
        return type;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
