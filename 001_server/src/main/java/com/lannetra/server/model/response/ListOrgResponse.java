/*
 * Represents one organization in the organization list: its identity, billing flag, team count,
 * status, super administrator and usage figures. Each coded field (free, status) has a text twin
 * that the caller must set on its own. The accessors store and return values unchanged, and the
 * only default is count, which starts at zero.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: ListOrgResponse //获取组织列表返回对象
 */
@ApiModel(value = "ListOrgResponse", description = "获取组织列表")
public class ListOrgResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("唯一标识")
    private String guid;

    /**
     * By its label, 0 means billed and 1 means free; freeValue holds its text and is set
     * separately.
     */
    @ApiModelProperty("0表示计费，１表示免费")
    private Integer free;

    @ApiModelProperty("0表示计费，１表示免费")
    private String freeValue;

    @ApiModelProperty("组织名")
    private String name;

    /**
     * Starts at 0, so an organization with no team count reported still shows a number.
     * setCount(null) can still clear it, because the setter does not check.
     */
    @ApiModelProperty("团队数量")
    private Integer count = 0;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("状态编号")
    private Integer status;

    @ApiModelProperty("状态国际化内容")
    private String statusValue;

    @ApiModelProperty("超级管理员姓名")
    private String superName;

    @ApiModelProperty("超级管理员用户名")
    private String superAlias;

    /**
     * registerDuration and duration are preformatted strings, so no arithmetic is done on them
     * here; the text is whatever the caller supplies.
     */
    @ApiModelProperty("已注册时长")
    private String registerDuration;

    @ApiModelProperty("资源使用时长")
    private String duration;

    /**
     * Login count as a nullable Long. Unlike count, it has no default and stays null until
     * setLoginNum is called.
     */
    @ApiModelProperty("登录次数")
    private Long loginNum;

    /**
     * Only count is non-null right after construction.
     */
    public ListOrgResponse() {
    }

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getFree() {
        return free;
    }

    public String getFreeValue() {
        return freeValue;
    }

    public String getName() {
        return name;
    }

    public Integer getCount() {
        return count;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public String getSuperName() {
        return superName;
    }

    public String getSuperAlias() {
        return superAlias;
    }

    public String getRegisterDuration() {
        return registerDuration;
    }

    public String getDuration() {
        return duration;
    }

    public Long getLoginNum() {
        return loginNum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeValue(String freeValue) {
        this.freeValue = freeValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setSuperName(String superName) {
        this.superName = superName;
    }

    public void setSuperAlias(String superAlias) {
        this.superAlias = superAlias;
    }

    public void setRegisterDuration(String registerDuration) {
        this.registerDuration = registerDuration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLoginNum(Long loginNum) {
        this.loginNum = loginNum;
    }
}
