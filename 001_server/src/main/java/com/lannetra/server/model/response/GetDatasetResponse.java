/*
 * Holds the dataset detail returned to API clients as plain mutable fields, each with its own
 * getter and setter, and the Swagger annotations describe each field in the generated API
 * documentation. Coded fields such as status and type come paired with a String companion for
 * display text. The owning organization, user and department are carried both by id or guid and by
 * name, and versions nests one GetDatasetVersionResponse per version. No logic runs here, so
 * whatever builds the response must fill each field through its setter, and any field left unset
 * stays null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel(value = "GetDatasetResponse", description = "获取数据集详情返回对象")
public class GetDatasetResponse {
    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "guid")
    private String guid;

    /**
     * Import state coded per the annotation as -1 failed, 0 in progress, 1 succeeded; being an
     * Integer, an unset status stays null instead of defaulting to 0, which would read as in
     * progress.
     */
    @ApiModelProperty(value = "状态： -1 导入失败 0 导入中 1 导入成功")
    private Integer status;

    /**
     * Text companion of status; nothing in this class keeps the two in step, so code that sets one
     * must also set the other.
     */
    @ApiModelProperty(value = "状态")
    private String statusValue;

    /**
     * Coded per the annotation as 0 image, 1 text, 2 audio, 3 video, 4 other format, with
     * typeValue as its text companion set separately.
     */
    @ApiModelProperty(value = "数据类型0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;

    @ApiModelProperty(value = "数据类型")
    private String typeValue;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "创建时间")
    private Date created;

    @ApiModelProperty(value = "更新时间")
    private Date updated;

    /**
     * Per its annotation this is empty when the dataset was imported locally, so readers must
     * allow a blank or null path.
     */
    @ApiModelProperty(value = "文件存储导入路径;本地导入时为空")
    private String storagePath;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织guid")
    private String orgGuid;

    /**
     * orgId, orgGuid and orgName describe one organization, but each is set on its own, as are the
     * user and department fields below.
     */
    @ApiModelProperty(value = "组织id")
    private Long orgId;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "用户guid")
    private String userGuid;

    @ApiModelProperty(value = "用户id")
    private Long userId;

    /**
     * Holds the person's name per the annotation, which is kept apart from username.
     */
    @ApiModelProperty(value = "姓名")
    private String creator;

    @ApiModelProperty(value = "部门名称")
    private String depName;

    @ApiModelProperty(value = "部门guid")
    private String depGuid;

    /**
     * Stays null until setVersions is called, so an absent version list and an empty one are
     * different states.
     */
    @ApiModelProperty(value = "版本信息")
    private List<GetDatasetVersionResponse> versions;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getStoragePath() {
        return storagePath;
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

    public String getDepName() {
        return depName;
    }

    public String getDepGuid() {
        return depGuid;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this response.
     */
    public List<GetDatasetVersionResponse> getVersions() {
        return versions;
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

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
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

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDepGuid(String depGuid) {
        this.depGuid = depGuid;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setVersions(List<GetDatasetVersionResponse> versions) {
        this.versions = versions;
    }
}
