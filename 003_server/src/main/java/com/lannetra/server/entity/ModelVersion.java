/*
 * Maps one model version to a row of t_model_version through JPA and Hibernate annotations. Each
 * row holds the version's metadata, its object-storage and model paths, its import status and its
 * evaluation metrics. Each version points many-to-one at its Model through model_id, so several
 * versions can share one model, and one-to-one at a JobVersion through job_version_id. The class
 * has no logic: the persistence provider reads and writes the fields through these getters and
 * setters. The columnDefinition strings only shape the table when the schema is generated from
 * this mapping.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 模型仓库版本信息
 *
 */
@Entity(name="ModelVersion")
@org.hibernate.annotations.Table(appliesTo = "t_model_version",comment = "模型版本信息表")
@Table(name = "t_model_version")
public class ModelVersion extends BaseEntity{

    /**
     * 关联模型
     */
    @ManyToOne
    @JoinColumn(name = "model_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联模型'")
    private Model model;

    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
    private String name;

    /**
     * 版本
     */
    @Column(name = "version", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '版本'")
    private String version;

    /**
     * 备注
     */
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * 0表示可用，1表示删除
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * 对象存储中数据位置
     */
    @Column(name = "obs_path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '对象存储中数据位置'")
    private String obsPath;

    /**
     * 状态： -1 导入失败 0 导入中 1 导入成功
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '状态： -1 导入失败 0 导入中 1 导入成功'")
    private Integer status;

    /**
     * 标签
     */
    @Column(name = "tags", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '标签'")
    private String tags;

    /**
     * 模型训练版本id
     */
    @OneToOne
    @JoinColumn(name = "job_version_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '模型训练版本id'")
    private JobVersion jobVersion;

    /**
     * 模型路径
     */
    @Column(name = "model_path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '模型路径'")
    private String modelPath;
    /**
     * 模型类别labelId
     */
    @Column(name = "frame_id", columnDefinition = "int DEFAULT NULL COMMENT '模型类别labelId'")
    private Integer frameId;
    /**
     * 框架类型 tensorflow,pytorch,mxnet.....
     */
    @Column(name = "frame", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '框架类型 tensorflow,pytorch,mxnet.....'")
    private String frame;

    /**
     * pytorch model class name
     */
    @Column(name = "model_class_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'pytorch model class name'")
    private String modelClassName;

    /**
     * 召回率
     */
    @Column(name = "recall", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '召回率'")
    private String recall;
    /**
     * 精确率
     */
    @Column(name = "_precision", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '精确率'")
    private String _precision;
    /**
     * 准确率
     */
    @Column(name = "accuracy", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '准确率'")
    private String accuracy;
    /**
     * F1值
     */
    @Column(name = "f1", columnDefinition = "varchar(1024) DEFAULT NULL COMMENT 'F1值'")
    private String f1;
    /**
     * 错误信息
     */
    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    /**
     * The Model is joined on model_id. A many-to-one is fetched eagerly by default, so loading a
     * version also loads its model.
     */
    public Model getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Soft-delete flag: 0 means usable and 1 means deleted. The generated column defaults to 0,
     * but a new Java object holds null here until set, because the field has no initializer.
     */
    public Integer getDeleted() {
        return deleted;
    }

    public String getObsPath() {
        return obsPath;
    }

    /**
     * Import state: -1 means import failed, 0 means importing and 1 means imported. The column has
     * no default, so a row saved without calling setStatus stores null.
     */
    public Integer getStatus() {
        return status;
    }

    public String getTags() {
        return tags;
    }

    /**
     * The training version is joined on job_version_id. A one-to-one is also fetched eagerly by
     * default.
     */
    public JobVersion getJobVersion() {
        return jobVersion;
    }

    public String getModelPath() {
        return modelPath;
    }

    /**
     * Numeric label id of the model category. It is kept apart from the framework name string held
     * in frame.
     */
    public Integer getFrameId() {
        return frameId;
    }

    public String getFrame() {
        return frame;
    }

    public String getModelClassName() {
        return modelClassName;
    }

    /**
     * Recall, precision, accuracy and F1 are all stored as strings, so callers must parse them
     * before comparing or sorting. F1 allows up to 1024 characters, while the other three allow
     * 255.
     */
    public String getRecall() {
        return recall;
    }

    /**
     * The field and column keep the leading underscore, and the accessors follow it, so any
     * binding by bean property name uses _precision.
     */
    public String get_precision() {
        return _precision;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getF1() {
        return f1;
    }

    /**
     * Stored in a text column, so it is not limited to 255 characters like the varchar fields.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * No cascade is declared, so the Model must already be persistent when this version is
     * flushed. Otherwise Hibernate rejects the reference to a transient instance.
     */
    public void setModel(Model model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setObsPath(String obsPath) {
        this.obsPath = obsPath;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Like setModel, this has no cascade, so the JobVersion must be saved before this version is
     * flushed.
     */
    public void setJobVersion(JobVersion jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setFrameId(Integer frameId) {
        this.frameId = frameId;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setModelClassName(String modelClassName) {
        this.modelClassName = modelClassName;
    }

    public void setRecall(String recall) {
        this.recall = recall;
    }

    public void set_precision(String _precision) {
        this._precision = _precision;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setF1(String f1) {
        this.f1 = f1;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
