/*
 * Maps one version of a dataset to a row of t_dataset_version, holding its import state, where its
 * files sit, sample and label counts, and the link to an external labelling project. Each version
 * points to one Dataset and optionally one Annotation through foreign-key columns. All other
 * fields are plain nullable columns with getters and setters and no logic, so any rule about which
 * values go together is kept by the code that fills them. The Hibernate table annotation only adds
 * a table comment, and its appliesTo must name the same table as the JPA one, so renaming the
 * table means changing both.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

/**
 * <p>数据集版本表</p>
 */
@Entity(name = "DatasetVersion")
@Table(appliesTo = "t_dataset_version", comment = "数据集版本信息表")
@javax.persistence.Table(name = "t_dataset_version")
public class DatasetVersion extends BaseEntity {

    /**
     * Many versions share one Dataset and this side owns the link, so setting dataset is what
     * writes dataset_id; as a default to-one mapping it is fetched eagerly with each version.
     */
    @ManyToOne
    @JoinColumn(name = "dataset_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联数据集'")
    private Dataset dataset;

    /**
     * The version string is tagged with OperatorLogCompar under a message key, as is guid below;
     * no other field in this class carries that tag.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "version", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '版本'")
    private String version;

    /**
     * Type and status are raw Integer codes whose meanings live only in the column comments;
     * nothing here checks the range, and both may be null since the columns default to NULL.
     */
    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0:图片;1:文本;2:音频;3:视频;4:其他格式'")
    private Integer type;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * Read together with errorMessage, which is a text column without the 255-character cap that
     * the path columns have.
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '状态： -1 导入失败 0 导入中 1 导入成功'")
    private Integer status;

    /**
     * storagePath and obsPath are separate columns, each limited to 255 characters by its
     * definition, so a longer path cannot be stored as is.
     */
    @Column(name = "storage_path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '所在存储目录'")
    private String storagePath;

    /**
     * deleted is a soft-delete flag; its database default of 0 only applies when an insert leaves
     * the column out, and nothing in this class hides rows marked 1.
     */
    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    @Column(name = "obs_path", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '对象存储中数据位置'")
    private String obsPath;

    /**
     * samples and labels are nullable counts, so null means not yet filled in and is distinct from
     * zero.
     */
    @Column(name = "samples", columnDefinition = "int DEFAULT NULL COMMENT '样本数'")
    private Integer samples;

    @Column(name = "labels", columnDefinition = "int DEFAULT NULL COMMENT '标签数'")
    private Integer labels;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL COMMENT 'guid'")
    private String guid;

    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    /**
     * Optional second owning to-one link; annotation_id may stay null when a version has no
     * annotation.
     */
    @ManyToOne
    @JoinColumn(name = "annotation_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联标注'")
    private Annotation annotation;

    /**
     * The three ls fields identify the external project named in the column comments;
     * lsProjectExportFormat must fit in 25 characters.
     */
    @Column(name = "ls_project_id", columnDefinition = "int(11) DEFAULT NULL COMMENT 'label-studio project id'")
    private Integer lsProjectId;

    @Column(name = "ls_project_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'label-studio project name'")
    private String lsProjectName;

    @Column(name = "ls_project_export_format", columnDefinition = "varchar(25) DEFAULT NULL COMMENT 'label-studio project export format'")
    private String lsProjectExportFormat;

    public Dataset getDataset() {
        return dataset;
    }

    public String getVersion() {
        return version;
    }

    public Integer getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public String getObsPath() {
        return obsPath;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public String getGuid() {
        return guid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public Integer getLsProjectId() {
        return lsProjectId;
    }

    public String getLsProjectName() {
        return lsProjectName;
    }

    public String getLsProjectExportFormat() {
        return lsProjectExportFormat;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setObsPath(String obsPath) {
        this.obsPath = obsPath;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    public void setLsProjectId(Integer lsProjectId) {
        this.lsProjectId = lsProjectId;
    }

    public void setLsProjectName(String lsProjectName) {
        this.lsProjectName = lsProjectName;
    }

    public void setLsProjectExportFormat(String lsProjectExportFormat) {
        this.lsProjectExportFormat = lsProjectExportFormat;
    }
}
