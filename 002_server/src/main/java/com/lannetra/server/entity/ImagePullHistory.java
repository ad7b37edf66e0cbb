/*
 * Maps one image import to a row of t_image_pull_history, linked to the requesting user,
 * department and domain. The Harbor policy, execution and task ids are stored as plain numbers,
 * not relations. ImagePullHistoryRepository reads the newest row by id for a given image, project
 * and registry id.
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
 * One image import: a Harbor replication policy pulling an image from a registry into a project,
 * with the execution, task and log read back from Harbor.
 */
@Entity(name = "ImagePullHistory")
@Table(appliesTo = "t_image_pull_history", comment = "镜像导入记录表")
@javax.persistence.Table(name = "t_image_pull_history")
@Getter
@Setter
public class ImagePullHistory extends BaseEntity {

    /**
     * With project and registryId this forms the key the repository uses to find the latest
     * import.
     */
    @Column(name = "image", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '镜像'")
    private String image;

    @Column(name = "project", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '目标项目'")
    private String project;

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '仓库源名称'")
    private String name;

    /**
     * Kept as text beside registryId rather than as a relation to a registry entity.
     */
    @Column(name = "registry", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '仓库源地址'")
    private String registry;

    @Column(name = "registry_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '仓库源id'")
    private Long registryId;

    /**
     * Harbor execution status: InProgress, Succeed, Failed, Stopped.
     */
    @Column(name = "status", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '状态'")
    private String status;

    /**
     * These Harbor ids have no foreign key here, so they do not follow deletions in Harbor;
     * policyRemoved records the policy case.
     */
    @Column(name = "policy_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '复制策略id'")
    private Long policyId;

    @Column(name = "policy", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '复制策略名称'")
    private String policy;

    @Column(name = "executions_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '执行id'")
    private Long executionsId;

    @Column(name = "task_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '任务id'")
    private Long taskId;

    /**
     * The DDL default 0 applies only when an insert omits the column; a new entity with this field
     * unset writes null.
     */
    @Column(name = "policy_removed", columnDefinition = "int(1) DEFAULT '0' COMMENT '复制策略已删除 0否 1是'")
    private Integer policyRemoved;

    /**
     * Stored as a string, not a timestamp, so sorting or range filters on it compare text.
     */
    @Column(name = "pull_time", columnDefinition = "varchar(64) DEFAULT NULL COMMENT '导入时间'")
    private String pullTime;

    /**
     * Unbounded longtext, loaded with every fetch of the entity since nothing marks it lazy.
     */
    @Column(name = "log", columnDefinition = "longtext COMMENT '日志'")
    private String log;

    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    /**
     * Many-to-one links fetch eagerly by JPA default, so reading a record also loads its user,
     * department and domain.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
}
