/*
 * Holds a basic organisation record for API clients: identity, enable and billing status each with
 * a display text beside the raw code, balance, audit times, the manager, and the period in which
 * the organisation may be used. It only holds values. The code that fills it decides the display
 * texts and the dates.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "OrgBaseResponse", description = "获取组织基本信息")
public class OrgBaseResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("组织名称")
    private String name;

    @ApiModelProperty("维一标识")
    private String guid;

    /**
     * Only 0 (disabled) and 1 (enabled) are described. statusValue holds the display text for the
     * same state but is set separately, so the two disagree if only one is updated.
     */
    @ApiModelProperty("状态0禁用，１启用")
    private Integer status;

    @ApiModelProperty("状态国际化")
    private String statusValue;

    /**
     * 0 means free and 1 billed, with freeValue as its display text; as with status, nothing ties
     * the pair together.
     */
    @ApiModelProperty("0表示免费，１表示计费")
    private Integer free;

    @ApiModelProperty("计费状态国际化")
    private String freeValue;

    /**
     * The balance is a String, so its number format is whatever the filling code produced.
     */
    @ApiModelProperty("余额")
    private String blance;

    @ApiModelProperty("创建时间")
    private Date createAt;

    @ApiModelProperty("更新时间")
    private Date updated;

    @ApiModelProperty("更新者")
    private String updater;

    @ApiModelProperty("注册来源")
    private String registerSource;

    /**
     * A display name and a numeric id for the manager, set independently of each other.
     */
    @ApiModelProperty("超级管理员")
    private String manager;

    @ApiModelProperty("组织管理员id")
    private Long managerId;

    /**
     * expStart and expEnd bound the usable period as java.util.Date. Nothing here checks that
     * either is set or that start comes before end.
     */
    @ApiModelProperty("可使用时间(启始时间)")
    private Date expStart;

    @ApiModelProperty("可使用时间(结束时间)")
    private Date expEnd;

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

    public Integer getFree() {
        return free;
    }

    public String getFreeValue() {
        return freeValue;
    }

    public String getBlance() {
        return blance;
    }

    /**
     * Returns the mutable Date itself, so changing it changes this response.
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

    public String getRegisterSource() {
        return registerSource;
    }

    public String getManager() {
        return manager;
    }

    public Long getManagerId() {
        return managerId;
    }

    public Date getExpStart() {
        return expStart;
    }

    public Date getExpEnd() {
        return expEnd;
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

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeValue(String freeValue) {
        this.freeValue = freeValue;
    }

    public void setBlance(String blance) {
        this.blance = blance;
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

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setManagerId(Long managerId) {
        this.managerId = managerId;
    }

    public void setExpStart(Date expStart) {
        this.expStart = expStart;
    }

    public void setExpEnd(Date expEnd) {
        this.expEnd = expEnd;
    }
}
