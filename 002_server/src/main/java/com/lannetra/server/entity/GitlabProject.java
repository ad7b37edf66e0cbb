package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Local copy of a GitLab project of a domain, kept in step with GitLab on each listing.
 */
@Entity(name = "GitlabProject")
@Table(appliesTo = "t_gitlab_project", comment = "GitLab项目表")
@javax.persistence.Table(name = "t_gitlab_project")
@Getter
@Setter
public class GitlabProject extends BaseEntity {

    /**
     * This is GitLab's id, not the row id. findByProjectId returns one entity, so two rows with
     * the same GitLab id make it throw.
     */
    @Column(name = "project_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT 'gitlab项目id'")
    private Long projectId;

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;

    @Column(name = "http_repo", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'http仓库地址'")
    private String httpRepo;

    /**
     * 0 model (label type_model), 1 dataset (label type_dataset); null until a type label is seen.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0模型 1数据集'")
    private Integer type;

    /**
     * The project's GitLab labels other than the type ones, comma-joined.
     */
    @Column(name = "project_labels", columnDefinition = "varchar(1024) DEFAULT NULL COMMENT '标签'")
    private String projectLabels;

    /**
     * describe is reserved in MySQL, so the column name differs from the field.
     */
    @Column(name = "project_describe", columnDefinition = "text COMMENT '描述'")
    private String describe;

    /**
     * domain_id holds the Domain's id, and a null value leaves the project without a domain.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
}
