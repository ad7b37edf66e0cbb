/*
 * Maps one run of a training job to t_job_version. It repeats the settings found in JobParams and
 * adds start and stop times, a status code, error text, priority, tensorboard and git repository
 * fields, plus a link back to its Job. Versions form a tree through the parent column. Each
 * version holds its child versions and its JobStorage mount rows as cascading collections.
 */
package com.lannetra.server.entity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "JobVersion")
@org.hibernate.annotations.Table(appliesTo="t_job_version", comment = "训练任务版本信息表")
@Table(name = "t_job_version")
public class JobVersion extends BaseEntity {

    @ManyToOne
    @JoinColumn(name = "job_id", referencedColumnName = "id", columnDefinition = " bigint(20) DEFAULT NULL COMMENT '关联任务id'")
    private Job job;

    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
    private String name;

    @Column(name = "version", columnDefinition = "varchar(5) DEFAULT NULL COMMENT '版本'")
    private String version;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    @Column(name = "image", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '框架镜像'")
    private String image;

    @Column(name = "frame_type", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '框架类型'")
    private String frameType;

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

    @ManyToOne
    @JoinColumn(name = "package_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '套餐'")
    private PricePackage pack;

    @Column(name = "started_at", columnDefinition = "datetime DEFAULT NULL COMMENT '启动时间'")
    private Date startedAt;

    @Column(name = "stop_at", columnDefinition = "datetime DEFAULT NULL COMMENT '停止时间'")
    private Date stopAt;

    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL")
    private String guid;

    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * Per the column comment, -9 is insufficient resources, -3 start failed, -2 request failed, -1
     * training failed, 0 waiting, 1 training, 2 finished and 3 stopped; so every negative code is
     * a failure.
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '状态：-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止'")
    private Integer status;

    @Column(name = "replicas", columnDefinition = "int(2) DEFAULT NULL COMMENT '分布式训练节点数'")
    private Integer replicas;

    /**
     * The foreign key lives in JobStorage.jobVersion, so adding to this list alone writes no link;
     * cascade ALL makes persisting, merging or removing a version do the same to its storages.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "jobVersion")
    private List<JobStorage> storages;

    /**
     * Self-reference that arranges versions as a tree; a version whose parent is null has no
     * parent row.
     */
    @ManyToOne
    @JoinColumn(name = "parent_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '父版本id'")
    private JobVersion parent;

    /**
     * Inverse side of parent with cascade ALL, so removing a version also removes its descendants
     * level by level, and each child must have parent set for the link to be saved.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parent")
    private List<JobVersion> children;

    /**
     * Declared as text rather than varchar, so long error messages are not cut at 255 characters
     * like the other string columns.
     */
    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    /**
     * Per the column comment, priority runs from 0 to 5 with higher values ranking higher; the
     * unsigned tinyint itself would admit up to 255.
     */
    @Column(name = "priority", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '优先级 0-5优先级依次递增'")
    private Integer priority;

    /**
     * Holds a port number; an unsigned int column covers the whole 0 to 65535 port range.
     */
    @Column(name = "tensorboard", columnDefinition = "int(5) UNSIGNED NULL COMMENT 'tensorboard 端口'")
    private Integer tensorboard;

    @Column(name = "tensorboard_state", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT 'tensorboard 开启或关闭 0:关闭;1:开启'")
    private Integer tensorboardState;

    @Column(name = "resume_state", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '断点续训状态 0:关闭;1:开启'")
    private Integer resumeState;

    @Column(name = "ckpt_dir", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'checkpoint 目录'")
    private String ckptDir;

    @Column(name = "backoff_limit", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '重试次数'")
    private Integer backoffLimit;

    @Column(name = "git_dataset_repo", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '数据集git仓库地址'")
    private String gitDatasetRepo;

    @Column(name = "git_model_repo", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '模型git仓库地址'")
    private String gitModelRepo;
}
