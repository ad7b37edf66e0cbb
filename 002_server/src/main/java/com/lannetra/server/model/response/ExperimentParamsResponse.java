/*
 * Returns the details of one experiment-parameter record to API clients as a plain mutable bean,
 * with one getter and one setter per field and no checks or conversion. Tuning settings sit beside
 * the linked training job and version, the creator, the resource package and the price. Objective
 * and parameter specs are kept as their Katib library types rather than as text. Because the class
 * extends ResultResponse, the base type's members travel with these fields, and every field here
 * starts null until its setter is called.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("自动学习参数详情")
public class ExperimentParamsResponse extends ResultResponse {
    @ApiModelProperty("参数id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * sequence is a text identifier kept apart from the numeric id; the two are set independently
     * and nothing here keeps them in step.
     */
    @ApiModelProperty("ID")
    private String sequence;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * The three trial counts are boxed Integers, so an unset count comes back as null, and
     * unboxing it into int arithmetic would throw NullPointerException.
     */
    @ApiModelProperty("并行试验数")
    private Integer parallelTrialCount;

    @ApiModelProperty("最大试验数")
    private Integer maxTrialCount;

    @ApiModelProperty("最大失败试验数")
    private Integer maxFailedTrialCount;

    @ApiModelProperty("算法")
    private String algorithm;

    @ApiModelProperty("早停")
    private String earlyStopping;

    @ApiModelProperty("指标收集")
    private String metricsCollectorSpec;

    @ApiModelProperty("恢复策略")
    private String resumePolicy;

    /**
     * yaml is stored as raw text beside the typed objective and parameters fields; nothing here
     * parses one into the other, so each must be set on its own.
     */
    @ApiModelProperty("yaml")
    private String yaml;

    /**
     * The objective stays a V1beta1ObjectiveSpec object, so its nested structure is exposed as
     * that object instead of being flattened into a string the way algorithm and earlyStopping
     * are.
     */
    @ApiModelProperty("目标")
    private V1beta1ObjectiveSpec objective;

    @ApiModelProperty("参数")
    private List<V1beta1ParameterSpec> parameters;

    @ApiModelProperty("训练任务id")
    private Long jobId;

    /**
     * The job link is carried three ways: jobVersionId, jobVersionName and jobVersion are separate
     * fields with no derivation between them, so a caller changing the version must update all
     * three.
     */
    @ApiModelProperty("训练任务版本id")
    private Long jobVersionId;

    @ApiModelProperty("训练任务名称")
    private String jobVersionName;

    @ApiModelProperty("训练任务版本")
    private String jobVersion;

    @ApiModelProperty("节点数")
    private Integer replicas;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * pack and price are independent fields; price is not computed from pack or replicas here, so
     * whoever builds the response must fill it.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    @ApiModelProperty("单价")
    private Double price;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public String getSequence() {
        return sequence;
    }

    public Date getCreatedAt() {
        return createdAt;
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

    public String getResumePolicy() {
        return resumePolicy;
    }

    public String getYaml() {
        return yaml;
    }

    public V1beta1ObjectiveSpec getObjective() {
        return objective;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this response.
     */
    public List<V1beta1ParameterSpec> getParameters() {
        return parameters;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public String getJobVersionName() {
        return jobVersionName;
    }

    public String getJobVersion() {
        return jobVersion;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Double getPrice() {
        return price;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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

    public void setResumePolicy(String resumePolicy) {
        this.resumePolicy = resumePolicy;
    }

    public void setYaml(String yaml) {
        this.yaml = yaml;
    }

    public void setObjective(V1beta1ObjectiveSpec objective) {
        this.objective = objective;
    }

    /**
     * Keeps the caller's list reference rather than a copy; later edits to that list change this
     * response too.
     */
    public void setParameters(List<V1beta1ParameterSpec> parameters) {
        this.parameters = parameters;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public void setJobVersionName(String jobVersionName) {
        this.jobVersionName = jobVersionName;
    }

    public void setJobVersion(String jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setPrice(Double price) {
        this.price = price;
    }
}
