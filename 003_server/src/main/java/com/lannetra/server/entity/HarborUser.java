/*
 * Maps a platform user's Harbor login within one domain; both user and domain are eager
 * many-to-one links.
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
 * The Harbor account of a platform user in one domain; the password is kept encrypted.
 */
@Entity(name = "HarborUser")
@Table(appliesTo = "t_harbor_user", comment = "harbor用户表")
@javax.persistence.Table(name = "t_harbor_user")
@Getter
@Setter
public class HarborUser extends BaseEntity {

    /**
     * Many-to-one, so the mapping allows several rows for one user, one for each domain.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '平台用户'")
    private User user;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    @Column(name = "harbor_username", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'harbor用户名'")
    private String harborUsername;

    /**
     * Holds only the encrypted form; the entity does no encryption or decryption itself, so
     * callers convert on write and on read.
     */
    @Column(name = "harbor_password", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'harbor密码(加密)'")
    private String harborPassword;
}
