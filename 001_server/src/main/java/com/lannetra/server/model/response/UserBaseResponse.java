/*
 * Carries a user's basic profile to API clients: identity fields, an enable state with its
 * localized label, the owning organization, contact details, creation and update times, the
 * updater, extended info entries, a role and a registration source. It is a plain bean with one
 * getter and setter per field and no logic. Unlike the sibling responses that extend
 * ResultResponse, it carries no base-class data of its own.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel(value = "UserBaseResponse", description = "获取用户基本信息")
public class UserBaseResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "姓名")
    private String name;

    @ApiModelProperty(value = "用户名")
    private String alias;

    @ApiModelProperty(value = "维一标识")
    private String guid;

    /**
     * Per its description, 0 means disabled and 1 means enabled, but the setter accepts any
     * Integer, null included, and never updates stateValue, so callers set both together.
     */
    @ApiModelProperty(value = "状态0禁用，１启用")
    private Integer state;

    @ApiModelProperty(value = "状态国际化")
    private String stateValue;

    /**
     * The underscore is kept in the getter and setter names, so bean-based serializers expose
     * org_id, org_guid and org_name rather than camel-case names.
     */
    @ApiModelProperty(value = "组织编号")
    private Long org_id;

    @ApiModelProperty(value = "组织唯一标识")
    private String org_guid;

    @ApiModelProperty(value = "组织名")
    private String org_name;

    @ApiModelProperty(value = "手机")
    private String phone;

    @ApiModelProperty(value = "邮箱")
    private String email;

    /**
     * The two timestamps use different naming styles, createAt and updated, and the serialized
     * names follow those getters exactly.
     */
    @ApiModelProperty(value = "创建时间")
    private Date createAt;

    @ApiModelProperty(value = "更新时间")
    private Date updated;

    @ApiModelProperty(value = "更新者")
    private String updater;

    /**
     * Null until set; there is no default empty list, so readers check for null before iterating.
     */
    @ApiModelProperty(value = "扩展信息")
    private List<ExtendInfoBaseResponse> extendsinfo;

    @ApiModelProperty(value = "角色")
    private String role;

    @ApiModelProperty(value = "注册来源")
    private String registerSource;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getState() {
        return state;
    }

    public String getStateValue() {
        return stateValue;
    }

    public Long getOrg_id() {
        return org_id;
    }

    public String getOrg_guid() {
        return org_guid;
    }

    public String getOrg_name() {
        return org_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this response as
     * well.
     */
    public Date getCreateAt() {
        return createAt;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getUpdater() {
        return updater;
    }

    public List<ExtendInfoBaseResponse> getExtendsinfo() {
        return extendsinfo;
    }

    public String getRole() {
        return role;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }

    public void setOrg_id(Long org_id) {
        this.org_id = org_id;
    }

    public void setOrg_guid(String org_guid) {
        this.org_guid = org_guid;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    /**
     * Stores the given list reference directly, so later changes to that list show up here.
     */
    public void setExtendsinfo(List<ExtendInfoBaseResponse> extendsinfo) {
        this.extendsinfo = extendsinfo;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }
}
