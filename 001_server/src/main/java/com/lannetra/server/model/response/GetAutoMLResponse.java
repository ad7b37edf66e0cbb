/*
 * Carries the detail view of one AutoML experiment to an API client: its identity, billing,
 * status, trial counts, best trial, ownership, timing, server list and package type. Numeric codes
 * such as free, status and replicas sit beside String fields holding their display forms, and
 * nothing in the class keeps each pair consistent, so whoever fills it sets both. The
 * experiment-specific parts reuse types from the project's katib package. All accessors are plain
 * field reads and writes with no validation, copying or defaults, and every field starts null.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentCondition;
import com.lannetra.server.kubeflow.katib.V1beta1OptimalTrial;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ApiModel(value = "GetAutoMLResponse", description = "获取AutoML详情返回对象")
public class GetAutoMLResponse {
    /**
     * The numeric id and the string guid are two independent identifiers, and neither is derived
     * from the other here.
     */
    @ApiModelProperty(value = "编号")
    private Long id;
    //名称
    @ApiModelProperty(value = "名称")
    private String name;
    //guid
    @ApiModelProperty(value = "guid")
    private String guid;
    //套餐名称
    @ApiModelProperty(value = "套餐名称")
    private String packageName;
    //套餐信息
    @ApiModelProperty(value = "套餐信息")
    private String packageValue;
    /**
     * free holds 0 for charged or 1 for free, and freeValue carries the text shown for it. Setting
     * only one leaves them out of step.
     */
    @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
    private Integer free;
    @ApiModelProperty(value = "计费模式")
    private String freeValue;
    @ApiModelProperty(value = "付款方式")
    private String pay;
    //状态：-9:资源不足 -1:失败 0:创建中 1:运行中 2:成功
    @ApiModelProperty(value = "状态：-9:资源不足 -1:失败 0:创建中 1:运行中 2:成功")
    private Integer status;
    /**
     * statusValue is the display text for status. Both -9 (resources short) and -1 (failed) are
     * negative, so a test such as status < 0 groups a resource shortage with failure.
     */
    @ApiModelProperty(value = "状态")
    private String statusValue;
    //节点数
    @ApiModelProperty(value = "节点数")
    private Integer replicas;
    /**
     * replicasValue is the text form of replicas, and the two are set separately.
     */
    @ApiModelProperty(value = "节点数")
    private String replicasValue;
    //成功试验
    @ApiModelProperty(value = "成功试验")
    private Integer successTrial;
    //运行中试验
    @ApiModelProperty(value = "运行中试验")
    private Integer runningTrail;
    //失败试验
    @ApiModelProperty(value = "失败试验")
    private Integer failedTrail;
    //最优试验,bestTrialName为空则显示No succeeded trial yet; Metrics取latest值
    @ApiModelProperty(value = "最优试验,bestTrialName为空则显示No succeeded trial yet; Metrics取latest值")
    private V1beta1OptimalTrial optimalTrial;
    //创建时间
    @ApiModelProperty(value = "创建时间")
    private Date created;
    //组织名称
    @ApiModelProperty(value = "组织名称")
    private String orgName;
    //组织guid
    @ApiModelProperty(value = "组织guid")
    private String orgGuid;
    //组织id
    @ApiModelProperty(value = "组织id")
    private Long orgId;
    //用户名
    @ApiModelProperty(value = "用户名")
    private String username;
    //用户guid
    @ApiModelProperty(value = "用户guid")
    private String userGuid;
    //用户id
    @ApiModelProperty(value = "用户id")
    private Long userId;
    //姓名
    @ApiModelProperty(value = "姓名")
    private String creator;
    /**
     * The objective goal is kept as a String, so any numeric comparison against trial metrics
     * needs parsing by the caller.
     */
    @ApiModelProperty(value = "用户定义目标")
    private String objectiveGoal;
    /**
     * 0 means the creator is still present and 1 means they have left. Because the field is boxed,
     * null means unknown, which is neither of those.
     */
    @ApiModelProperty(value = "创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;
    /**
     * The list is stored by reference, so the list passed to setConditions is the one
     * getConditions returns, and later edits to it show through this response.
     */
    @ApiModelProperty(value = "试验条件")
    private List<V1beta1ExperimentCondition> conditions;
    /**
     * job and jobVersion name the training and its version as two separate strings, and nothing
     * here ties them together.
     */
    @ApiModelProperty(value = "训练名称")
    private String job;
    @ApiModelProperty(value = "训练版本")
    private String jobVersion;
    //最近启动时间
    @ApiModelProperty(value = "最近启动时间")
    private Date startAt;
    //最近停止时间
    @ApiModelProperty(value = "最近停止时间")
    private Date stopAt;
    //启动时间
    @ApiModelProperty(value = "启动时间")
    private String startTime;
    //完成时间
    @ApiModelProperty(value = "完成时间")
    private String completeTime;
    //钱
    @ApiModelProperty(value = "每分钟价格")
    private String price;
    //部门名称
    @ApiModelProperty(value = "部门名称")
    private String depName;
    //部门guid
    @ApiModelProperty(value = "部门guid")
    private String depGuid;

    /**
     * Holds one String-to-String map per server. This class does not fix which keys each map
     * contains.
     */
    @ApiModelProperty(value = "服务器列表")
    private List<Map<String, String>> engineList;

    /**
     * Packs three meanings into one number: 0 for vgpu, 1 for exclusive, and any larger positive
     * integer for a count of shared environments. For example, 4 means four environments share the
     * package.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public Integer getFree() {
        return free;
    }

    public String getFreeValue() {
        return freeValue;
    }

    public String getPay() {
        return pay;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getReplicasValue() {
        return replicasValue;
    }

    /**
     * The success, running and failed trial counters are independent boxed values. Their sum is
     * not checked against any total, and any of them may be null.
     */
    public Integer getSuccessTrial() {
        return successTrial;
    }

    public Integer getRunningTrail() {
        return runningTrail;
    }

    public Integer getFailedTrail() {
        return failedTrail;
    }

    /**
     * Returns the stored object itself, or null if it was never set.
     */
    public V1beta1OptimalTrial getOptimalTrial() {
        return optimalTrial;
    }

    public Date getCreated() {
        return created;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public Long getUserId() {
        return userId;
    }

    public String getCreator() {
        return creator;
    }

    public String getObjectiveGoal() {
        return objectiveGoal;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public List<V1beta1ExperimentCondition> getConditions() {
        return conditions;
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

    /**
     * startTime and completeTime are preformatted Strings, unlike the Date fields startAt and
     * stopAt, so they cannot be compared or sorted as times without parsing.
     */
    public String getStartTime() {
        return startTime;
    }

    public String getCompleteTime() {
        return completeTime;
    }

    /**
     * The per-minute price is text, so any arithmetic needs parsing, and its format is whatever
     * the setter received.
     */
    public String getPrice() {
        return price;
    }

    public String getDepName() {
        return depName;
    }

    public String getDepGuid() {
        return depGuid;
    }

    public List<Map<String, String>> getEngineList() {
        return engineList;
    }

    public Integer getPackSlice() {
        return packSlice;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeValue(String freeValue) {
        this.freeValue = freeValue;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setReplicasValue(String replicasValue) {
        this.replicasValue = replicasValue;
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

    /**
     * Stores the given Date itself. Since Date is mutable, changing that object later also changes
     * this response's creation time.
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setObjectiveGoal(String objectiveGoal) {
        this.objectiveGoal = objectiveGoal;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setConditions(List<V1beta1ExperimentCondition> conditions) {
        this.conditions = conditions;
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

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setCompleteTime(String completeTime) {
        this.completeTime = completeTime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDepGuid(String depGuid) {
        this.depGuid = depGuid;
    }

    public void setEngineList(List<Map<String, String>> engineList) {
        this.engineList = engineList;
    }

    /**
     * No range check is made, so zero, negative or null values are stored as given.
     */
    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }
}
