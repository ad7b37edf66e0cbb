/*
 * Plain data holder for one operation-log entry returned by the server. It records who acted
 * (user, organisation name and code, IP and address), what was done (operation name, content, and
 * the target resource's name and type), and how it went (duration, result code, time and error
 * text). Every field is a wrapper or reference type, so any of them is null until a caller sets
 * it. The class adds no checks, defaults or conversions. The Swagger annotations only describe
 * each field in the generated API docs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("操作日志")
public class OperationLogModel {
    @ApiModelProperty("日志id")
    private Long id;

    @ApiModelProperty("操作")
    private String name;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("机构名称")
    private String orgName;

    @ApiModelProperty("机构编号")
    private String orgGuid;

    @ApiModelProperty("IP")
    private String ip;

    @ApiModelProperty("地址")
    private String address;

    @ApiModelProperty("内容")
    private String content;

    @ApiModelProperty("资源名称")
    private String resourceName;

    /**
     * Resource type and result are plain Integer codes. Their meanings are set by the code that
     * fills this model, not here, and null means the code was never set.
     */
    @ApiModelProperty("资源类型")
    private Integer resourceType;

    /**
     * Duration is a Long with no unit fixed in this class, so callers must agree on the unit when
     * they set and read it.
     */
    @ApiModelProperty("耗时")
    private Long duration;

    @ApiModelProperty("结果")
    private Integer res;

    /**
     * createdAt is stored and returned as the same mutable Date object. Changing that Date after
     * setCreatedAt or getCreatedAt also changes this entry.
     */
    @ApiModelProperty("操作时间")
    private Date createdAt;

    @ApiModelProperty("错误信息")
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getIp() {
        return ip;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getRes() {
        return res;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setRes(Integer res) {
        this.res = res;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
