/*
 * Maps t_harbor_label, a soft-deletable label with a type code, a source code, an active flag, an
 * external id in harborId, a domain id, a jobAble flag and an optional owning HarborProject. The
 * status codes are plain Integers, so the value ranges given in the column comments exist only in
 * the schema text and are not enforced in Java. The @ManyToOne project uses the JPA default eager
 * fetch, so it is loaded along with each label.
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
 * @description: t_harbor_label
 */
@Getter
@Setter
@Entity(name = "HarborLabel")
@Table(appliesTo = "t_harbor_label", comment = "harbor标签")
@javax.persistence.Table(name = "t_harbor_label")
@Where(clause = "deleted = 0")
public class HarborLabel extends BaseEntity {

    /**
     * 类型名称
     */
    @Column(name = "name", columnDefinition = "varchar(50) DEFAULT NULL COMMENT '类型名称'")
    private String name;

    /**
     * 类型 0:框架, 1:其他
     */
    @Column(name = "type", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '类型 0:框架, 1:其他'")
    private Integer type;

    /**
     * 用户自定义标签所属project
     */
    @ManyToOne
    @JoinColumn(name = "project_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户自定义标签所属project'")
    private HarborProject project;


    /**
     * A null deleted value fails the deleted = 0 filter, since SQL NULL never equals 0, so new
     * labels must be saved with 0 to be found. Setting it to 1 hides the label from entity loads
     * and queries but leaves its rows in t_harbor_tag_label untouched.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * 来源 0:系统, 1:用户
     */
    @Column(name = "source", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '来源 0:系统, 1:用户'")
    private Integer source;

    /**
     * 状态 0:禁用, 1:启用
     */
    @Column(name = "active", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 1 COMMENT '状态 0:禁用, 1:启用'")
    private Integer active;

    /**
     * harbor中对应label的id
     */
    @Column(name = "harbor_id", columnDefinition = "int NULL COMMENT 'harbor中对应label的id'")
    private Integer harborId;

    /**
     * 域id
     */
    @Column(name = "domain_id", columnDefinition = "bigint(20) DEFAULT NULL")
    private Long domainId;

    /**
     * 是否可做job 0:不可做, 1:可做
     */
    @Column(name = "job_able", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '是否可做job 0:不可做, 1:可做'")
    private Integer jobAble;
}
