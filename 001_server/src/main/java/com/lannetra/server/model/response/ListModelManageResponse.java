/*
 * Carries one row of the model-management list back to the client as a plain bean: each field is
 * set through its setter and read back through the matching getter, with no checks, defaults or
 * conversion in between. The Swagger annotations only describe the fields for generated API docs
 * and do not change what is stored. Every field is a reference type, so any of them may be null
 * until its setter is called.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Description: ListModelManageResponse //模型管理列表返回对象
 */
@ApiModel(value = "ListModelManageResponse", description = "模型管理列表返回对象")
public class ListModelManageResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("模型名称")
    private String name;

    private String guid;

    @ApiModelProperty("版本")
    private String version;

    /**
     * Each version is a loose String-to-Object map rather than a typed object. getVersions returns
     * the stored list itself, so a caller that edits that list changes this response too.
     */
    @ApiModelProperty("版本信息")
    private List<Map<String, Object>> versions;


    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("备注")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("组织-用户")
    private String creator;

    private String username;

    /**
     * By its label, 0 means model training and 1 means storage management; no other value is
     * rejected here.
     */
    @ApiModelProperty("来源类型 0：模型训练 1：存储管理")
    private Integer type;

    /**
     * This is the text form of type, under the same label. Nothing in this class keeps it in step
     * with type, so whoever fills type must fill this too.
     */
    @ApiModelProperty("来源类型 0：模型训练 1：存储管理")
    private String typeValue;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("组织guid")
    private String orgGuid;

    @ApiModelProperty("镜像")
    private String image;

    /**
     * The public no-argument constructor lets reflection-based mappers create an empty instance
     * and then fill it through the setters.
     */
    public ListModelManageResponse() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public String getVersion() {
        return version;
    }

    public List<Map<String, Object>> getVersions() {
        return versions;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Returns the stored Date itself rather than a copy, so changing the result changes this
     * object.
     */
    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getUsername() {
        return username;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getImage() { return image; }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersions(List<Map<String, Object>> versions) {
        this.versions = versions;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setImage(String image) { this.image = image; }
}
