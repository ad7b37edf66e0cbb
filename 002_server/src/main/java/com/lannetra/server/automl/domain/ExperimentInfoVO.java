/*
 * Response body describing one experiment in detail: identity, status, trial counts, best trial,
 * creator, Katib conditions, per-metric time series, linked training job and version, and the
 * latest start and stop times. It extends ResultResponse and is filled through setters, and its
 * getters hand back the stored references without copying. Compared with ExperimentVO, it carries
 * user name and full name in a single field, adds InstantMetrics, startAt and stopAt, and has no
 * error message.
 */
package com.lannetra.server.automl.domain;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentCondition;
import com.lannetra.server.kubeflow.katib.V1beta1OptimalTrial;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ExperimentInfoVO extends ResultResponse {


    /**
     * Numeric key, kept apart from the string seq that the API docs label as the ID.
     */
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("ID")
    private String seq;

    /**
     * Boxed, so null means no status was set, and only the four listed codes are documented. The
     * state string is a separate field that nothing in this class keeps in step with this code.
     */
    @ApiModelProperty("状态码 -1:失败 0:创建中 1:运行中 2:成功")
    private Integer status;

    @ApiModelProperty("状态")
    private String state;

    @ApiModelProperty("节点数")
    private Integer replica;

    /**
     * Configuration held as a PackageInfoModel reference, which the getter returns unchanged.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * The three trial counters are independent boxed values; nothing here keeps them consistent
     * with each other or with any trial limit.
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

    @ApiModelProperty("用户名/姓名")
    private String username;

    /**
     * Integer flag rather than boolean, with only 0 and 1 documented; null means it was never set.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("试验条件")
    private List<V1beta1ExperimentCondition> conditions;

    /**
     * Keyed by string, with each entry holding a list of InstantMetricModel points. The field
     * starts with a capital letter, but the JavaBeans property named by getInstantMetrics and
     * setInstantMetrics is instantMetrics.
     */
    @ApiModelProperty("实时数据")
    private Map<String, List<InstantMetricModel>> InstantMetrics;

    /**
     * Job and version are held as name strings, whereas the edit request links a version by its
     * numeric jobVersionId.
     */
    @ApiModelProperty("训练名称")
    private String job;

    @ApiModelProperty("训练版本")
    private String jobVersion;

    /**
     * startAt and stopAt are set independently; no setter checks their order, and either may be
     * null.
     */
    @ApiModelProperty("最近启动时间")
    private Date startAt;

    @ApiModelProperty("最近停止时间")
    private Date stopAt;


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

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public List<V1beta1ExperimentCondition> getConditions() {
        return conditions;
    }

    public Map<String, List<InstantMetricModel>> getInstantMetrics() {
        return InstantMetrics;
    }

    public String getJob() {
        return job;
    }

    public String getJobVersion() {
        return jobVersion;
    }

    public Date getStartAt() {
        return startAt;
    }

    public Date getStopAt() {
        return stopAt;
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

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setConditions(List<V1beta1ExperimentCondition> conditions) {
        this.conditions = conditions;
    }

    public void setInstantMetrics(Map<String, List<InstantMetricModel>> InstantMetrics) {
        this.InstantMetrics = InstantMetrics;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setJobVersion(String jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public void setStopAt(Date stopAt) {
        this.stopAt = stopAt;
    }
}
