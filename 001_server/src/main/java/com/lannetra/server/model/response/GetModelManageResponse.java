/*
 * Carries one model-management record to API clients: the owning organization, user and team, the
 * model's identity and timestamps, its evaluation metrics, the training job it came from, its
 * framework, and where it is stored. It holds no logic. Each private field is read and written
 * only through its bean-style getter and setter, which is how Swagger, guided by the
 * @ApiModelProperty annotations, and bean-based serializers find the properties. Every field
 * starts null, and the boxed types (Long, Integer) keep "unset" apart from zero.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import net.sf.json.JSONArray;

/**
 * @ClassName GetModelManageResponse
 * @Description 模型管理信息返回对象
 */
@ApiModel(value = "GetModelManageResponse", description = "模型管理信息返回对象")
public class GetModelManageResponse {
    //编号
    @ApiModelProperty(value = "编号")
    private Long id;
    //组织名称
    @ApiModelProperty(value = "组织名称")
    private String orgName;
    //组织guid
    @ApiModelProperty(value = "组织GUID")
    private String orgGuid;
    //组织id
    @ApiModelProperty(value = "组织ID")
    private Long orgId;
    //姓名-用户名
    @ApiModelProperty(value = "姓名-用户名")
    private String userName;
    //用户id
    @ApiModelProperty(value = "用户id")
    private Long userId;
    //用户guid
    @ApiModelProperty(value = "用户guid")
    private String userGuid;
    //模型名称
    @ApiModelProperty(value = "模型名称")
    private String modelName;
    //模型guid
    @ApiModelProperty(value = "模型guid")
    private String modelGuid;
    // 创建时间
    @ApiModelProperty(value = "创建时间")
    private Date created;
    // 更新时间
    @ApiModelProperty(value = "更新时间")
    private Date updated;
    //备注
    @ApiModelProperty(value = "备注")
    private String remark;
    //版本数
    @ApiModelProperty(value = "版本数")
    private Integer countVersion;
    //团队名
    @ApiModelProperty(value = "团队名")
    private String team;
    //团队guid
    @ApiModelProperty(value = "团队guid")
    private String  teamGuid;
    //团队id
    @ApiModelProperty(value = "团队id")
    private Long teamId;
    //标签
    @ApiModelProperty(value = "标签")
    private JSONArray tags;
    //召回率
    @ApiModelProperty(value = "召回率")
    private String recall;
    //精确率
    @ApiModelProperty(value = "精确率")
    private String precision;
    //准确率
    @ApiModelProperty(value = "准确率")
    private String accuracy;
    //F1值
    @ApiModelProperty(value = "F1值")
    private String f1;
    //框架
    @ApiModelProperty(value = "框架")
    private String frame;
    //框架版本
    @ApiModelProperty(value = "框架版本")
    private String frameVersion;
    //模型训练id
    @ApiModelProperty(value = "模型训练id")
    private Long jobId;
    //模型训练版本id
    @ApiModelProperty(value = "模型训练版本id")
    private Long jobVersionId;
    //存储名称
    @ApiModelProperty(value = "存储名称")
    private String storage;
    //存储访问密码
    @ApiModelProperty(value = "存储访问密码")
    private String storageAccessPwd;
    //存储访问url
    @ApiModelProperty(value = "存储访问url")
    private String storageAccessUrl;
    //模型文件路径
    @ApiModelProperty(value = "模型文件路径")
    private String modelPath;
    //模型来源
    @ApiModelProperty(value = "模型来源")
    private String source;
    //模型大小
    @ApiModelProperty(value = "模型大小")
    private String size;
    //class name for building model via nn.Module object
    @ApiModelProperty(value = "pytorch model class name")
    private String modelClassName;

    /**
     * The id is a boxed Long rather than a long, so an unset id stays null instead of reading as
     * 0, and callers that unbox it must handle that case.
     */
    public Long getId() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }

    /**
     * The organization, user, model and team each have both a numeric id and a GUID string. The
     * class keeps these as independent fields and never checks that a pair refers to the same
     * entity.
     */
    public String getOrgGuid() {
        return orgGuid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelGuid() {
        return modelGuid;
    }

    /**
     * Returns the stored Date reference itself rather than a copy, so a caller that mutates it
     * also changes this response's created time.
     */
    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * The version count is a nullable Integer. Nothing here derives it from other fields, so it is
     * whatever the producer set.
     */
    public Integer getCountVersion() {
        return countVersion;
    }

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public Long getTeamId() {
        return teamId;
    }

    /**
     * The getter hands back the same JSONArray the setter stored, so edits through either
     * reference are shared with this object.
     */
    public JSONArray getTags() {
        return tags;
    }

    /**
     * Recall, precision, accuracy and F1 are strings, not numbers. Any formatting or rounding in
     * them comes from the producer, and no arithmetic or range check happens here.
     */
    public String getRecall() {
        return recall;
    }

    public String getPrecision() {
        return precision;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getF1() {
        return f1;
    }

    public String getFrame() {
        return frame;
    }

    public String getFrameVersion() {
        return frameVersion;
    }

    /**
     * jobId and jobVersionId are separate nullable fields. Nothing here requires either one to be
     * set or ties one to the other.
     */
    public Long getJobId() {
        return jobId;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public String getStorage() {
        return storage;
    }

    /**
     * Returns the storage access password exactly as it was set, because this class applies no
     * masking or encoding to it.
     */
    public String getStorageAccessPwd() {
        return storageAccessPwd;
    }

    public String getStorageAccessUrl() {
        return storageAccessUrl;
    }

    public String getModelPath() {
        return modelPath;
    }

    public String getSource() {
        return source;
    }

    /**
     * Size is a string, so its units and format are whatever the producer wrote, and nothing here
     * parses it.
     */
    public String getSize() {
        return size;
    }

    public String getModelClassName() {
        return modelClassName;
    }

    /**
     * Setters assign without validation or copying. Passing null clears a field, and the last call
     * wins.
     */
    public void setId(Long id) {
        this.id = id;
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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelGuid(String modelGuid) {
        this.modelGuid = modelGuid;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCountVersion(Integer countVersion) {
        this.countVersion = countVersion;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    /**
     * Stores the caller's JSONArray reference, so later changes the caller makes to that array
     * show through getTags.
     */
    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    public void setRecall(String recall) {
        this.recall = recall;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setF1(String f1) {
        this.f1 = f1;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setFrameVersion(String frameVersion) {
        this.frameVersion = frameVersion;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setStorageAccessPwd(String storageAccessPwd) {
        this.storageAccessPwd = storageAccessPwd;
    }

    public void setStorageAccessUrl(String storageAccessUrl) {
        this.storageAccessUrl = storageAccessUrl;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Plain assignment: nothing here checks that the name matches a class the framework can load.
     */
    public void setModelClassName(String modelClassName) {
        this.modelClassName = modelClassName;
    }
}
