/*
 * Model for one experiment in a listing. It holds identity, status, trial counts, best trial,
 * creator name and full name, Katib conditions, the linked training job and version names, and an
 * error message. Unlike ExperimentInfoVO, it does not extend ResultResponse, so it carries none of
 * that base type's fields. It also has no per-metric time series and no start or stop time. All
 * access is plain setters and getters, with no copying or validation.
 */
package com.lannetra.server.automl.domain;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentCondition;
import com.lannetra.server.kubeflow.katib.V1beta1OptimalTrial;
import com.lannetra.server.model.response.PackageInfoModel;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

public class ExperimentVO {


    /**
     * Numeric key, kept apart from the string seq that the docs label as the ID.
     */
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("ID")
    private String seq;

    /**
     * Boxed status code in which null means unset and only -1, 0, 1 and 2 are documented. No code
     * here derives state from it.
     */
    @ApiModelProperty("状态码 -1:失败 0:创建中 1:运行中 2:成功")
    private Integer status;

    @ApiModelProperty("状态")
    private String state;

    @ApiModelProperty("节点数")
    private Integer replica;

    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * The success, running and failed counters are separate boxed values, and the class keeps no
     * total or bound linking them.
     */
    @ApiModelProperty("成功试验")
    private Integer successTrial;

    @ApiModelProperty("运行中试验")
    private Integer runningTrail;

    @ApiModelProperty("失败试验")
    private Integer failedTrail;

    @ApiModelProperty("最优试验,bestTrialName为空则显示No succeeded trial yet; Metrics取latest值")
    private V1beta1OptimalTrial optimalTrial;

    @ApiModelProperty("用户定义目标")
    private String objectiveGoal;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * User name and full name are two fields here, while ExperimentInfoVO folds both into its
     * username field.
     */
    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * Condition list stored by reference, so the getter returns the very list the setter received.
     */
    @ApiModelProperty("试验条件")
    private List<V1beta1ExperimentCondition> conditions;

    /**
     * Matches the job field of ExperimentInfoVO under a different property name, so a copy between
     * the two types that maps by name would not carry it across.
     */
    @ApiModelProperty("训练任务")
    private String jobName;

    @ApiModelProperty("训练任务版本")
    private String jobVersion;

    /**
     * Free text that no other field here depends on, so a failed status can coexist with a null
     * message.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;


    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSeq() {
        return seq;
    }

    public Integer getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    public Integer getReplica() {
        return replica;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Integer getSuccessTrial() {
        return successTrial;
    }

    public Integer getRunningTrail() {
        return runningTrail;
    }

    public Integer getFailedTrail() {
        return failedTrail;
    }

    public V1beta1OptimalTrial getOptimalTrial() {
        return optimalTrial;
    }

    public String getObjectiveGoal() {
        return objectiveGoal;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public List<V1beta1ExperimentCondition> getConditions() {
        return conditions;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobVersion() {
        return jobVersion;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setReplica(Integer replica) {
        this.replica = replica;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setSuccessTrial(Integer successTrial) {
        this.successTrial = successTrial;
    }

    public void setRunningTrail(Integer runningTrail) {
        this.runningTrail = runningTrail;
    }

    public void setFailedTrail(Integer failedTrail) {
        this.failedTrail = failedTrail;
    }

    public void setOptimalTrial(V1beta1OptimalTrial optimalTrial) {
        this.optimalTrial = optimalTrial;
    }

    public void setObjectiveGoal(String objectiveGoal) {
        this.objectiveGoal = objectiveGoal;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setConditions(List<V1beta1ExperimentCondition> conditions) {
        this.conditions = conditions;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobVersion(String jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
