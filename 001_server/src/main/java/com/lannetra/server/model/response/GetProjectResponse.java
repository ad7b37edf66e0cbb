/*
 * Carries one project's details to API clients. It holds the owning organisation, department and
 * user, each by name, GUID and numeric id, plus the project's own identity, image, visibility and
 * run state. It also holds the creation time, remark, attached data sets, notebook versions and
 * the linked environment. All fields are boxed or reference types that start null and are reached
 * only through direct getters and setters with no validation or conversion. The Swagger
 * annotations feed generated API docs and do not constrain values.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ApiModel(value = "GetProjectResponse", description = "项目信息返回对象")
public class GetProjectResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织GUID")
    private String orgGuid;

    @ApiModelProperty(value = "组织ID")
    private Long orgId;

    @ApiModelProperty(value = "部门名")
    private String depName;

    @ApiModelProperty(value = "部门guid")
    private String depGuid;

    @ApiModelProperty(value = "部门id")
    private Long depId;

    @ApiModelProperty(value = "创建者")
    private String creator;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "用户id")
    private Long userId;

    @ApiModelProperty(value = "guid")
    private String proGuid;

    @ApiModelProperty(value = "项目名称")
    private String proName;

    @ApiModelProperty(value = "框架")
    private String image;

    /**
     * type and status each sit beside a String field, typeValue and statusValue. Nothing in this
     * class keeps the number and the text in step, so whoever fills the response must set both.
     */
    @ApiModelProperty(value = "类型(0表示公开,1表示私有)")
    private Integer type;

    @ApiModelProperty(value = "类型(0表示公开,1表示私有)")
    private String typeValue;

    /**
     * Only 1 and 0 are described for status; the setter still accepts any Integer or null.
     */
    @ApiModelProperty(value = "1运行中；0已停止（已停止包含所有非运行中状态）")
    private Integer status;

    @ApiModelProperty(value = "1运行中；0已停止（已停止包含所有非运行中状态）")
    private String statusValue;

    /**
     * createdAt is a mutable Date shared by reference: the getter returns the very object the
     * setter stored, so changing it later alters this response.
     */
    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * volume and notebook are lists of string-keyed maps with Object values, and this class fixes
     * no key names. Their shape is set entirely by the code that builds them, and both lists are
     * stored and returned by reference.
     */
    @ApiModelProperty(value = "数据集")
    private List<Map<String, Object>> volume;

    @ApiModelProperty(value = "版本内容")
    private List<Map<String, Object>> notebook;

    @ApiModelProperty(value = "环境名称")
    private String resourceName;

    /**
     * The linked environment appears as name, id and GUID. Nothing here checks that the three
     * refer to the same environment.
     */
    @ApiModelProperty(value = "环境id")
    private Long resourceId;

    @ApiModelProperty(value = "环境Guid")
    private String resourceGuid;

    public Long getId() {
        return id;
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

    public String getDepName() {
        return depName;
    }

    public String getDepGuid() {
        return depGuid;
    }

    public Long getDepId() {
        return depId;
    }

    public String getCreator() {
        return creator;
    }

    public String getUsername() {
        return username;
    }

    public Long getUserId() {
        return userId;
    }

    public String getProGuid() {
        return proGuid;
    }

    public String getProName() {
        return proName;
    }

    public String getImage() {
        return image;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getRemark() {
        return remark;
    }

    public List<Map<String, Object>> getVolume() {
        return volume;
    }

    public List<Map<String, Object>> getNotebook() {
        return notebook;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    /**
     * Setters only assign a field and return nothing. A response is therefore built by calling
     * them one by one after the implicit no-argument constructor.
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

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDepGuid(String depGuid) {
        this.depGuid = depGuid;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setProGuid(String proGuid) {
        this.proGuid = proGuid;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setVolume(List<Map<String, Object>> volume) {
        this.volume = volume;
    }

    public void setNotebook(List<Map<String, Object>> notebook) {
        this.notebook = notebook;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }
}
