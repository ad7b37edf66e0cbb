/*
 * Describes one parameter set labelled for automatic learning. It holds an id, a name and a
 * display ID in seq; the training job it uses, by id, name and version; a node count; a nested
 * PackageInfoModel for configuration; trial limits; the creation time; and the creator's username
 * and full name. All fields are wrapper types that stay null until set, and the class holds no
 * logic.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("自动学习参数")
public class ExperimentParamModel {
    @ApiModelProperty("参数id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * seq is a String labelled as the ID and is separate from the Long id labelled as the
     * parameter id, so the two must not be swapped when mapping.
     */
    @ApiModelProperty("ID")
    private String seq;

    @ApiModelProperty("训练任务id")
    private Long jobId;

    @ApiModelProperty("训练任务")
    private String jobName;

    @ApiModelProperty("训练任务版本")
    private String jobVersion;

    @ApiModelProperty("节点数")
    private Integer replicas;

    /**
     * pack is stored and returned by reference, so edits made through getPack change this model.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * parallelTrialCount, maxTrialCount and maxFailedTrialCount are set on their own. Nothing here
     * checks that the parallel count stays at or under the maximum, so 5 parallel trials with a
     * maximum of 3 is accepted.
     */
    @ApiModelProperty("并行试验数")
    private Integer parallelTrialCount;

    @ApiModelProperty("最大试验数")
    private Integer maxTrialCount;

    @ApiModelProperty("最大失败试验数")
    private Integer maxFailedTrialCount;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("用户名")
    private String username;

    /**
     * This class calls the person's name fullName, while DepMemberModel calls it name, so the
     * property names differ between these models.
     */
    @ApiModelProperty("姓名")
    private String fullName;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSeq() {
        return seq;
    }

    public Long getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobVersion() {
        return jobVersion;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public PackageInfoModel getPack() {
        return pack;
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

    public Date getCreateTime() {
        return createTime;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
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

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobVersion(String jobVersion) {
        this.jobVersion = jobVersion;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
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

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
