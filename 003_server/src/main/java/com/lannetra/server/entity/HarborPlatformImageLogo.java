/*
 * Maps t_harbor_platform_image_logo, which stores a logo string for a repository name, plus a
 * soft-delete flag and an owning Domain. Unlike the plain domainId columns in the other entities,
 * domain_id here is a @ManyToOne join to Domain, which JPA fetches eagerly by default.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Where;

/**
 * @program: lannetra
 * @description: t_harbor_platform_image_logo
 */
@Getter
@Setter
@Entity(name = "HarborPlatformImageLogo")
@Table(appliesTo = "t_harbor_platform_image_logo", comment = "平台镜像logo")
@javax.persistence.Table(name = "t_harbor_platform_image_logo")
@Where(clause = "deleted = 0")
public class HarborPlatformImageLogo extends BaseEntity {

    /**
     * 镜像名字
     */
    @Column(name = "repository", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'harbor 镜像名称'")
    private String repository;


    /**
     * A null deleted value fails the deleted = 0 filter because SQL NULL never equals 0, so a logo
     * saved without 0 here is never returned.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0:未删除,1:已删除'")
    private Integer deleted;

    /**
     * logo
     */
    @Column(name = "logo", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'logo'")
    private String logo;


    /**
     * 域id
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Domain domain;

}
