/*
 * Holds one row of a listing of resources bound to a price package: the empty constructor makes
 * the object, setters fill it field by field, and getters return the stored values unchanged.
 * Ownership appears twice, once as a single combined owner string and again as separate
 * organisation, department and person fields, and nothing keeps these in step.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListPricePackageResourceResponse", description = "套餐资源使用列表返回对象")
public class ListPricePackageResourceResponse {
    @ApiModelProperty("资源编号")
    private Long id;

    @ApiModelProperty("资源唯一标识")
    private String guid;

    @ApiModelProperty("资源名称")
    private String resourceName;

    /**
     * Documented as combined organisation and user text in a single String; if both this and the
     * separate fields below are wanted, the caller must set each of them.
     */
    @ApiModelProperty("组织－用户")
    private String owner;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * A bare Integer code with no text companion field, unlike the code and text pairs in the
     * other listing responses.
     */
    @ApiModelProperty("资源类型")
    private Integer type;

    @ApiModelProperty("组织名")
    private String orgName;

    @ApiModelProperty("组织Guid")
    private String orgGuid;

    @ApiModelProperty("部门名")
    private String departmentsName;

    @ApiModelProperty("部门Guid")
    private String departmentsGuid;

    /**
     * name is documented as the person's name and userName as the account name; the two are stored
     * independently.
     */
    @ApiModelProperty("姓名")
    private String name;
    @ApiModelProperty("用户名")
    private String userName;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getOwner() {
        return owner;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getType() {
        return type;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getDepartmentsName() {
        return departmentsName;
    }

    public String getDepartmentsGuid() {
        return departmentsGuid;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setDepartmentsName(String departmentsName) {
        this.departmentsName = departmentsName;
    }

    public void setDepartmentsGuid(String departmentsGuid) {
        this.departmentsGuid = departmentsGuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * All fields start as null until set.
     */
    public ListPricePackageResourceResponse() {
    }
}
