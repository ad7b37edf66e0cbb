/*
 * Persists one AutoML experiment: its owner (user, department, domain), the job version it trains,
 * its YAML and serialized state, a lifecycle status with the last start and stop times, the
 * parallel trial count and the last error text. The four associations use JPA's default eager
 * fetch for many-to-one, so loading an experiment also loads its user, job version, department and
 * domain. Each join column is declared with NO_CONSTRAINT, so generated schemas create no foreign
 * keys and the database will not reject a dangling id.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "Experiment")
@Table(appliesTo = "t_experiment", comment = "automl信息表")
@javax.persistence.Table(name = "t_experiment")
public class Experiment extends BaseEntity {

    /**
     * Shares the OperatorLogCompar key ending in .name with ExperimentParams.name.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    @ManyToOne
    @JoinColumn(name = "user_id", columnDefinition = "bigint(20) DEFAULT NULL", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private User user;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    /**
     * Status codes: -1 failed, 0 creating, 1 running, 2 succeeded, 3 stopped, 4 starting. In MySQL
     * a tinyint(1) still holds -128 to 127, so all six codes fit.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) NULL COMMENT '-1:失败 0:创建中 1:运行中 2:成功 3:已停止 4:启动中'")
    private Integer status;

    @ManyToOne
    @JoinColumn(name = "job_version_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联训练任务版本'", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private JobVersion jobVersion;

    /**
     * Holds the Kubernetes namespace of the experiment, up to 32 characters. It carries the .guid
     * key, as ExperimentParams does on its sequence field.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(columnDefinition = "varchar(32) DEFAULT NULL COMMENT '对应K8S namespace'")
    private String guid;

    @Column(columnDefinition = "int(1) DEFAULT NULL")
    private Integer deleted;

    @ManyToOne
    @JoinColumn(name = "department_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联部门'", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private OrgConfigDepartment department;

    @ManyToOne
    @JoinColumn(name = "domain_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联区域'", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private Domain domain;

    @Column(columnDefinition = "text DEFAULT NULL COMMENT 'experiment yaml'")
    private String yaml;

    /**
     * Serialized experiment state kept as text; this class does not parse it.
     */
    @Column(columnDefinition = "text DEFAULT NULL COMMENT '保存experiment状态'")
    private String vo;

    /**
     * The CURRENT_TIMESTAMP default applies only when an insert leaves the column out. Hibernate
     * writes every mapped field, so a null startAt is stored as NULL, and the same holds for
     * stopAt.
     */
    @Column(name = "start_at", columnDefinition = "datetime DEFAULT CURRENT_TIMESTAMP COMMENT '最近启动时间'")
    private Date startAt;

    @Column(name = "stop_at", columnDefinition = "datetime DEFAULT CURRENT_TIMESTAMP COMMENT '最近停止时间'")
    private Date stopAt;

    /**
     * Number of trials run in parallel.
     */
    @Column(columnDefinition = "int DEFAULT NULL COMMENT '并行运行试验数'")
    private Integer replica;

    /**
     * Text of the last error.
     */
    @Column(columnDefinition = "text DEFAULT NULL COMMENT '保存错误信息'")
    private String msg;

    public String getName() {
        return this.name;
    }

    public User getUser() {
        return this.user;
    }

    public String getRemark() {
        return this.remark;
    }

    public Integer getStatus() {
        return this.status;
    }

    public JobVersion getJobVersion() {
        return this.jobVersion;
    }

    public String getGuid() {
        return this.guid;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public String getYaml() {
        return yaml;
    }

    public String getVo() {
        return vo;
    }

    public Date getStartAt() {
        return startAt;
    }

    public Date getStopAt() {
        return stopAt;
    }

    public Integer getReplica() {
        return replica;
    }

    public String getMsg() {
        return msg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setJobVersion(JobVersion jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setYaml(String yaml) {
        this.yaml = yaml;
    }

    public void setVo(String vo) {
        this.vo = vo;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public void setStopAt(Date stopAt) {
        this.stopAt = stopAt;
    }

    public void setReplica(Integer replica) {
        this.replica = replica;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
