/*
 * Maps t_service_deploy, which holds one deployment configuration of a Service. Each row records
 * the model version, price package, instance count, runtime image, script and port that the
 * deployment runs with. It also records the lifecycle status, start and stop times, request token
 * and last error. A Service owns many of these rows through service_id and marks one of them
 * through its own current_id.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

import lombok.Getter;
import lombok.Setter;

/**
 * Most columns are nullable. priority, type and inputType declare DEFAULT 0, but a column default
 * only applies when an INSERT leaves the column out, so a field that is left null and written
 * explicitly stays NULL. instance is a signed tinyint and holds at most 127.
 */
@Entity(name = "ServiceDeployRecord")
@org.hibernate.annotations.Table(appliesTo = "t_service_deploy", comment = "模型服务部署记录信息表")
@Table(name = "t_service_deploy")
@Setter
@Getter
public class ServiceDeployRecord extends BaseEntity {

    /**
     * 关联的服务
     */
    @ManyToOne
    @JoinColumn(name = "service_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联的服务'")
    private Service service;



    /**
     * 模型版本id
     */
    @ManyToOne
    @JoinColumn(name = "model_version_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '模型版本id'")
    private ModelVersion modelVersion;

    /**
     * 关联套餐
     */
    @ManyToOne
    @JoinColumn(name = "package_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联套餐'")
    private PricePackage pack;

    /**
     * 实例个数
     */
    @Column(name = "instance", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '实例个数'")
    private Integer instance;

    /**
     * 运行状态-5:部署失败 -4：扩容失败 -3：发布失败 -2：停止；-1：审核不通过；0：审核中；1：部署中；2：运行中；3：发布中；4：扩容中; 5:扩缩容中
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '运行状态-5:部署失败 -4：扩容失败 -3：发布失败 -2：停止；-1：审核不通过；0：审核中；1：部署中；2：运行中；3：发布中；4：扩容中; 5:扩缩容中'")
    private Integer status;


    /**
     * 最近启动时间
     */
    @Column(name = "started_at", columnDefinition = "datetime DEFAULT NULL COMMENT '最近启动时间'")
    private Date startedAt;

    /**
     * 停止时间
     */
    @Column(name = "stop_at", columnDefinition = "datetime DEFAULT NULL COMMENT '停止时间'")
    private Date stopAt;

    /**
     * guid对应k8s namespace
     */
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL COMMENT 'guid对应k8s namespace'")
    private String guid;

    /**
     * 备注
     */
    @Column(name = "remark", columnDefinition = "varchar(256) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * 1:已删除 0:未删除
     */
    @Where(clause="deleted = 0")
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '1:已删除 0:未删除'")
    private Integer deleted;

    /**
     * Run time in hours, stored as an unsigned tinyint. Only values from 0 to 255 fit, even though
     * the Java field is an Integer, so a value of 300 hours could not be stored.
     */
    @Column(name = "duration", columnDefinition = "tinyint(3) unsigned DEFAULT NULL COMMENT '运行时长(小时)'")
    private Integer duration;

    /**
     * Token for inference requests, up to 1024 characters.
     */
    @Column(name = "token", columnDefinition = "varchar(1024) DEFAULT NULL COMMENT '推理请求token'")
    private String token;

    /**
     * Name of the inference service. The column caps it at 21 characters, so longer names do not
     * fit.
     */
    @Column(name = "inference", columnDefinition = "varchar(21) DEFAULT NULL COMMENT '推理服务名称'")
    private String inference;

    /**
     * Stored as TEXT rather than varchar, so messages longer than the other columns' 255 or 1024
     * characters still fit, up to the MySQL TEXT limit of 65,535 bytes.
     */
    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;
    /**
     * 优先级
     */
    @Column(name = "priority", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '优先级 0-5优先级依次递增'")
    private Integer priority;

    /**
     * 推理脚本内容
     */
    @Column(name = "code", columnDefinition = "text COMMENT '推理脚本内容'")
    private String code;

    /**
     * 调用方式:http,grpc
     */
    @Column(name = "protocol", columnDefinition = "varchar(10) COMMENT '调用方式:http,grpc'")
    private String protocol;

    /**
     * 推理运行时镜像
     */
    @Column(name = "image", columnDefinition = "varchar(256) COMMENT '推理运行时镜像'")
    private String image;

    /**
     * 推理运行时镜像类型 0:平台; 1:用户
     */
    @Column(name = "type", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '推理运行时镜像类型 0:平台; 1:用户'")
    private Integer type;

    /**
     * 输入类型 0:图片; 1:文本; 2:其他
     */
    @Column(name = "input_type", columnDefinition = "tinyint(1) UNSIGNED NULL DEFAULT 0 COMMENT '输入类型 0:图片; 1:文本; 2:其他'")
    private Integer inputType;

    /**
     * 模型git仓库地址
     */
    @Column(name = "git_model_repo", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '模型git仓库地址'")
    private String gitModelRepo;

    /**
     * 服务端口
     */
    @Column(name = "port", columnDefinition = "int(5) DEFAULT NULL COMMENT '服务端口'")
    private Integer port;
}
