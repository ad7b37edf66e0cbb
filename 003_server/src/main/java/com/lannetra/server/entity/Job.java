package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A training job owned by a user; its runs are kept as JobVersion rows and one of them is marked
 * current, which carries the guid, status and package.
 */
@Entity(name = "Job")
@Table(appliesTo = "t_job", comment = "训练任务信息表")
@javax.persistence.Table(name = "t_job")
@Getter
@Setter
public class Job extends BaseEntity {

    /**
     * Capped at 30 characters by the column.
     */
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
    private String name;

    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private User user;

    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * 0 plain training job, 1 LLM experiment, 2 text-to-image experiment.
     */
    @Column(name = "type", columnDefinition = "int(2) DEFAULT '0' COMMENT '任务类型 0:普通任务 1:LLM实验 2:文生图实验'")
    private Integer type;

    /**
     * Inverse side: JobVersion.job owns the link, so adding to this list alone stores nothing;
     * loaded lazily by default.
     */
    @OneToMany(mappedBy = "job")
    private List<JobVersion> versions;

    /**
     * Owned here through current_id and eager by default; it should point at one of versions.
     */
    @OneToOne
    @JoinColumn(name = "current_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '当前版本'")
    private JobVersion current;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
}
