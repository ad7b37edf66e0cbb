/*
 * Maps t_harbor_frame_repo, one row per image repository name and tag, with its sha256 digest, a
 * domain id and a soft-delete flag. Labels are linked through the t_harbor_tag_label join table:
 * tag_id points at this row and label_id at a HarborLabel. They load eagerly with each repo. The
 * class-level @Where makes Hibernate leave out of entity loads and queries any row whose deleted
 * column is not 0.
 */
package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * @TableName t_harbor_frame_repo
 */
@Getter
@Setter
@Entity(name = "HarborFrameRepo")
@Table(appliesTo = "t_harbor_frame_repo", comment = "平台镜像")
@javax.persistence.Table(name = "t_harbor_frame_repo")
@Where(clause = "deleted = 0")
public class HarborFrameRepo extends BaseEntity {
    /**
     * harbor镜像名称
     */
    @Column(name = "repository", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'harbor 镜像名称'")
    private String repository;

    /**
     * harbor镜像版本名称
     */
    @Column(name = "tag", columnDefinition = "varchar(100) DEFAULT NULL COMMENT 'harbor 镜像版本名称'")
    private String tag;

    /**
     * 标签
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "t_harbor_tag_label", joinColumns = {@JoinColumn(name = "tag_id", referencedColumnName = "id", columnDefinition = "bigint(20)")}, inverseJoinColumns = {@JoinColumn(name = "label_id", referencedColumnName = "id", columnDefinition = "bigint(20)")})
    private List<HarborLabel> labels;

    /**
     * 镜像hash值
     */
    @Column(name = "sha256", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '镜像hash值'")
    private String sha256;

    /**
     * A deleted value that reaches the database as null fails the deleted = 0 filter, because SQL
     * NULL never equals 0. New rows need 0 here to stay visible, and setting 1 hides a row without
     * removing its join-table links.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0:未删除,1:已删除'")
    private Integer deleted;

    /**
     * 域id
     */
    @Column(name = "domain_id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Long domainId;

}
