/*
 * Maps a set of training-job settings to the t_job_params table through JPA. Each field's
 * columnDefinition fixes the SQL type, default and database comment that Hibernate uses when it
 * generates the schema. String fields hold the framework image, the code, input, output, log and
 * checkpoint directories, the start command and the run parameters. Many-to-one links tie the row
 * to a price package, a user, a department and a domain, and Lombok generates the accessors.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "JobParams")
@org.hibernate.annotations.Table(appliesTo="t_job_params", comment = "训练任务参数信息表")
@Table(name = "t_job_params")
public class JobParams extends BaseEntity{

    /**
     * OperatorLogCompar with a message key marks name and sequence for whatever reads that
     * annotation; name holds at most 30 characters.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
    private String name;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    @Column(name = "image", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '框架镜像'")
    private String image;

    @Column(name = "code_dir", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '代码目录'")
    private String codeDir;

    @Column(name = "entrypoint", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '启动脚本路径'")
    private String entrypoint;

    @Column(name = "command", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '启动命令'")
    private String command;

    @Column(name = "input", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '数据来源目录'")
    private String input;

    @Column(name = "output", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '训练输出目录'")
    private String output;

    @Column(name = "log_dir", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '日志目录'")
    private String logDir;

    @Column(name = "params", columnDefinition = "varchar(1024) DEFAULT NULL COMMENT '运行参数'")
    private String params;

    /**
     * With no referencedColumnName, package_id joins to PricePackage's primary key by JPA default.
     */
    @ManyToOne
    @JoinColumn(name = "package_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联套餐'")
    private PricePackage pack;

    /**
     * Per the column comment, 0 means available and 1 means deleted; the database default of 0
     * applies only when an insert leaves the column out.
     */
    @Column(name = "deleted", columnDefinition = "int(11) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    @Column(name = "replicas", columnDefinition = "int(2) DEFAULT NULL COMMENT '分布式训练节点数'")
    private Integer replicas;

    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户id'")
    private User user;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门id'")
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id",columnDefinition = "bigint(20) DEFAULT NULL")
    private Domain domain;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "sequence", columnDefinition = "varchar(12) DEFAULT NULL COMMENT 'ID'")
    private String sequence;
    /**
     * Storages are kept here as one string of up to 255 characters, whereas JobVersion links them
     * as JobStorage rows.
     */
    @Column(name = "storages", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '文件存储'")
    private String storages;

    @Column(name = "frame_type", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '框架类型'")
    private String frameType;

    @Column(name = "resume_state", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '断点续训状态 0:关闭;1:开启'")
    private Integer resumeState;

    @Column(name = "ckpt_dir", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'checkpoint 目录'")
    private String ckptDir;

    /**
     * Stored as an unsigned tinyint, so the database accepts only 0 to 255 retries even though the
     * field is an Integer.
     */
    @Column(name = "backoff_limit", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '重试次数'")
    private Integer backoffLimit;
}
