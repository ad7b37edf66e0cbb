/*
 * Describes one resource in use on a host: the host's id, guid and name, the resource's name, guid
 * and numeric type with a localized label, its creation time and owner, the organization,
 * department and user it belongs to, GPU identifiers, and the pod's name and state. Every field is
 * a plain property set one by one, with no defaults or checks.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * The ApiModel value differs from the class name, so generated API docs list this model under that
 * shorter name.
 */
@ApiModel(value = "EngineResourceRes", description = "获取主机资源使用")
public class EngineResourceResponse {
    @ApiModelProperty("主机编号")
    private Long id;
    @ApiModelProperty("主机唯一标识")
    private String guid;
    /**
     * Field names mix snake_case and camelCase, and bean-based serializers such as Jackson derive
     * property names from the getters, so the JSON keeps the same mix, e.g. engine_name next to
     * createAt.
     */
    @ApiModelProperty("主机名称")
    private String engine_name;
    @ApiModelProperty("资源名称")
    private String resource_name;
    @ApiModelProperty("资源唯一标识")
    private String resource_guid;
    /**
     * resource_type holds a numeric code and resource_type_value its display text; this class does
     * not map one to the other, so the code filling it must keep them consistent.
     */
    @ApiModelProperty("资源类型")
    private Integer resource_type;
    @ApiModelProperty("资源类型国际化")
    private String resource_type_value;
    /**
     * createAt is a mutable java.util.Date held by reference, so changing that Date after setting
     * it alters this object too.
     */
    @ApiModelProperty("创建时间")
    private Date createAt;
    @ApiModelProperty("归属")
    private String owner;
    /**
     * Organization, department and user each come as a guid and name pair set separately; nothing
     * here links a guid to its name.
     */
    @ApiModelProperty("组织Guid")
    private String orgGuid;
    @ApiModelProperty("组织名称")
    private String orgName;
    @ApiModelProperty("部门Guid")
    private String departmentsGuid;
    @ApiModelProperty("组织名称")
    private String departmentsName;
    @ApiModelProperty("用户Guid")
    private String userGuid;
    @ApiModelProperty("用户名称")
    private String userName;
    /**
     * getAccId returns and setAccId stores the same array reference, so later changes made to that
     * array through either side show in the response.
     */
    @ApiModelProperty("GPU信息")
    private String[] accId;
    @ApiModelProperty("podName")
    private String podName;
    @ApiModelProperty("pod状态")
    private String podState;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getEngine_name() {
        return engine_name;
    }

    public String getResource_name() {
        return resource_name;
    }

    public String getResource_guid() {
        return resource_guid;
    }

    public Integer getResource_type() {
        return resource_type;
    }

    public String getResource_type_value() {
        return resource_type_value;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public String getOwner() {
        return owner;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepartmentsGuid() {
        return departmentsGuid;
    }

    public String getDepartmentsName() {
        return departmentsName;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getUserName() {
        return userName;
    }

    public String[] getAccId() {
        return accId;
    }

    public String getPodName() {
        return podName;
    }

    public String getPodState() {
        return podState;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setEngine_name(String engine_name) {
        this.engine_name = engine_name;
    }

    public void setResource_name(String resource_name) {
        this.resource_name = resource_name;
    }

    public void setResource_guid(String resource_guid) {
        this.resource_guid = resource_guid;
    }

    public void setResource_type(Integer resource_type) {
        this.resource_type = resource_type;
    }

    public void setResource_type_value(String resource_type_value) {
        this.resource_type_value = resource_type_value;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setDepartmentsGuid(String departmentsGuid) {
        this.departmentsGuid = departmentsGuid;
    }

    public void setDepartmentsName(String departmentsName) {
        this.departmentsName = departmentsName;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAccId(String[] accId) {
        this.accId = accId;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    public void setPodState(String podState) {
        this.podState = podState;
    }
}
