/*
 * Persists a reusable AutoML parameter set. The search algorithm, early-stopping algorithm,
 * metrics-collector spec, objective, hyperparameters and resume policy are stored as free text,
 * the trial limits as integers, and the full YAML alongside them. Each set belongs to a user,
 * department and domain and may point at a job version, and these many-to-one links load eagerly
 * by JPA default. Rows are soft-deleted through deleted, and nothing in this entity filters them
 * out of queries.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "ExperimentParams")
@Table(appliesTo = "t_experiment_params", comment = "automl参数管理信息表")
@javax.persistence.Table(name = "t_experiment_params")
public class ExperimentParams extends BaseEntity{

   /**
    * The column is varchar(30): under MySQL strict mode a longer name fails the insert, otherwise
    * it is cut. It carries the same .name key as Experiment.name.
    */
   @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
   @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
   private String name;

   @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
   private String remark;

   /**
    * Number of trials run at once. The (2) in int(2) is only a MySQL display width, not a range
    * limit, and the same holds for the two counts below.
    */
   @Column(name = "parallel_trial_count", columnDefinition = "int(2) DEFAULT NULL COMMENT '并行试验数量'")
   private Integer parallelTrialCount;

   /**
    * The column name keeps the mixed form maxTrial_count, and native SQL must use it exactly as
    * written.
    */
   @Column(name = "maxTrial_count", columnDefinition = "int(2) DEFAULT NULL COMMENT '最大试验次数'")
   private Integer maxTrialCount;

   /**
    * Maximum number of failed trials.
    */
   @Column(name = "max_failed_trial_count", columnDefinition = "int(2) DEFAULT NULL COMMENT '最大失败次数'")
   private Integer maxFailedTrialCount;

   /**
    * This field and the four after it are text columns, capped by MySQL's 65,535-byte text limit;
    * the entity stores them unparsed.
    */
   @Column(name = "algorithm", columnDefinition = "text COMMENT '搜索算法'")
   private String algorithm;

   @Column(name = "early_stopping", columnDefinition = "text COMMENT '提前停止算法'")
   private String earlyStopping;

   @Column(name = "metrics_collector_spec", columnDefinition = "text COMMENT '指标收集器种类'")
   private String metricsCollectorSpec;

   @Column(name = "objective", columnDefinition = "text COMMENT '目标'")
   private String objective;

   @Column(name = "parameters", columnDefinition = "text COMMENT '超参数'")
   private String parameters;

   /**
    * Resume policy, up to 255 characters.
    */
   @Column(name = "resume_policy", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '恢复策略'")
   private String resumePolicy;

   /**
    * This is longtext, unlike Experiment.yaml which is text, so larger documents fit here.
    */
   @Column(name = "yaml", columnDefinition = "longtext COMMENT 'yaml'")
   private String yaml;

   /**
    * Referenced by id. Unlike Experiment, these join columns do not set NO_CONSTRAINT, so
    * Hibernate's schema generation adds foreign keys for them by default.
    */
   @ManyToOne
   @JoinColumn(name = "job_version_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '任务版本'")
   private JobVersion jobVersion;

   @ManyToOne
   @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户id'")
   private User user;

   /**
    * The department join column is dep_id here, not department_id as in Experiment.
    */
   @ManyToOne
   @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门id'")
   private OrgConfigDepartment department;

   @ManyToOne
   @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
   private Domain domain;

   /**
    * Short id string of up to 12 characters, carrying the .guid key that Experiment puts on its
    * guid.
    */
   @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
   @Column(name = "sequence", columnDefinition = "varchar(12) DEFAULT NULL COMMENT 'ID'")
   private String sequence;

   /**
    * 0 means usable and 1 means deleted. The default of 0 applies only when an insert leaves the
    * column out, and Hibernate always includes it, so set it before saving.
    */
   @Column(name = "deleted", columnDefinition = "int(11) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
   private Integer deleted;

   public String getName() {
      return name;
   }

   public String getRemark() {
      return remark;
   }

   public Integer getParallelTrialCount() {
      return parallelTrialCount;
   }

   public Integer getMaxTrialCount() {
      return maxTrialCount;
   }

   public Integer getMaxFailedTrialCount() {
      return maxFailedTrialCount;
   }

   public String getAlgorithm() {
      return algorithm;
   }

   public String getEarlyStopping() {
      return earlyStopping;
   }

   public String getMetricsCollectorSpec() {
      return metricsCollectorSpec;
   }

   public String getObjective() {
      return objective;
   }

   public String getParameters() {
      return parameters;
   }

   public String getResumePolicy() {
      return resumePolicy;
   }

   public String getYaml() {
      return yaml;
   }

   public JobVersion getJobVersion() {
      return jobVersion;
   }

   public User getUser() {
      return user;
   }

   public OrgConfigDepartment getDepartment() {
      return department;
   }

   public Domain getDomain() {
      return domain;
   }

   public String getSequence() {
      return sequence;
   }

   public Integer getDeleted() {
      return deleted;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setRemark(String remark) {
      this.remark = remark;
   }

   public void setParallelTrialCount(Integer parallelTrialCount) {
      this.parallelTrialCount = parallelTrialCount;
   }

   public void setMaxTrialCount(Integer maxTrialCount) {
      this.maxTrialCount = maxTrialCount;
   }

   public void setMaxFailedTrialCount(Integer maxFailedTrialCount) {
      this.maxFailedTrialCount = maxFailedTrialCount;
   }

   public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
   }

   public void setEarlyStopping(String earlyStopping) {
      this.earlyStopping = earlyStopping;
   }

   public void setMetricsCollectorSpec(String metricsCollectorSpec) {
      this.metricsCollectorSpec = metricsCollectorSpec;
   }

   public void setObjective(String objective) {
      this.objective = objective;
   }

   public void setParameters(String parameters) {
      this.parameters = parameters;
   }

   public void setResumePolicy(String resumePolicy) {
      this.resumePolicy = resumePolicy;
   }

   public void setYaml(String yaml) {
      this.yaml = yaml;
   }

   public void setJobVersion(JobVersion jobVersion) {
      this.jobVersion = jobVersion;
   }

   public void setUser(User user) {
      this.user = user;
   }

   public void setDepartment(OrgConfigDepartment department) {
      this.department = department;
   }

   public void setDomain(Domain domain) {
      this.domain = domain;
   }

   public void setSequence(String sequence) {
      this.sequence = sequence;
   }

   public void setDeleted(Integer deleted) {
      this.deleted = deleted;
   }
}
