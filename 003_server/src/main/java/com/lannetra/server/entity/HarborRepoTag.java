/*
 * Maps one adaptation record for a repository and tag, with its state, whether it was started by
 * hand or by the system, and a soft-delete flag.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One adaptation of an image tag: the namespace its adaptation pod runs in, the script used and the
 * image digest read afterwards.
 */
@Entity(name = "HarborRepoTag")
@Table(appliesTo = "t_harbor_repo_tag", comment = "镜像适配记录表")
@javax.persistence.Table(name = "t_harbor_repo_tag")
@Getter
@Setter
public class HarborRepoTag extends BaseEntity {

    @Column(name = "repository", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '镜像仓库名'")
    private String repository;

    @Column(name = "tag", columnDefinition = "varchar(128) DEFAULT NULL COMMENT '镜像标签'")
    private String tag;

    /**
     * varchar(32) in the generated schema, so namespace names longer than 32 characters do not
     * fit.
     */
    @Column(name = "namespace", columnDefinition = "varchar(32) DEFAULT NULL COMMENT '适配所用K8S namespace'")
    private String namespace;

    @Column(name = "script", columnDefinition = "text COMMENT '适配脚本'")
    private String script;

    @Column(name = "sha256", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '镜像哈希'")
    private String sha256;

    /**
     * -1 adaptation failed, 0 adapting, 1 running, 2 adapted, 3 snapshot saved; there is no
     * default, so a new row holds null until this is set.
     */
    @Column(name = "status", columnDefinition = "int(2) DEFAULT NULL COMMENT '-1:适配失败 0:适配中 1:运行中 2:适配成功 3:快照保存'")
    private Integer status;

    /**
     * 0 manual adaptation, 1 system adaptation.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0:手动适配 1:系统适配'")
    private Integer type;

    /**
     * 0 live, 1 deleted.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;
}
