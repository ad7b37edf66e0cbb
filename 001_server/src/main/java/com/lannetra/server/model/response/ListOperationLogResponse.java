/*
 * Represents one entry of the security-audit list: who acted (name, username, organization), from
 * where (ip, address), on what (resourceName, resourceType), with what result and when. It is a
 * passive bean with no logic. Each setter stores its argument as given, null included, and each
 * getter returns it unchanged. The meaning of the numeric codes in resourceType and res is not
 * defined here, so callers must agree on it with whatever fills them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: 安全审计列表返回对象
 */
@ApiModel(value = "ListOperationLogResponse", description = "安全审计列表返回对象")
public class ListOperationLogResponse {

    @ApiModelProperty("编号")
    private Long id;

    /**
     * Elapsed time of the operation as a Long; the unit is set by whoever fills it and is not
     * fixed by this class.
     */
    @ApiModelProperty("耗时")
    private Long duration;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("组织名")
    private String orgName;

    @ApiModelProperty("组织id")
    private String orgGuid;

    @ApiModelProperty("ip")
    private String ip;

    @ApiModelProperty("所在地址")
    private String address;

    @ApiModelProperty("操作内容")
    private String content;

    @ApiModelProperty("操作对象")
    private String resourceName;

    /**
     * resourceType and res are Integer codes with no mapping in this class, and unlike the other
     * responses there is no paired text field for them.
     */
    @ApiModelProperty("类型")
    private Integer resourceType;

    @ApiModelProperty("操作结果")
    private Integer res;

    @ApiModelProperty("操作时间")
    private Date createdAt;

    /**
     * Free text that may stay null; nothing here ties its presence to the value of res.
     */
    @ApiModelProperty("错误信息")
    private String errorMessage;


    /**
     * Lets mappers build an empty entry before calling the setters.
     */
    public ListOperationLogResponse() {
    }

    public Long getId() {
        return id;
    }

    public Long getDuration() {
        return duration;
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

    public void setDuration(Long duration) {
        this.duration = duration;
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
