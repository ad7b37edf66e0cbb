/*
 * Describes one environment bound to a user: its id, name, numeric type and status, plus the
 * owner's username and full name. It is a plain getter and setter bean that does not extend
 * ResultResponse, unlike most response classes here, so it carries none of those result fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("绑定环境")
public class BoundResourceModel {
    @ApiModelProperty("环境id")
    private String resourceId;
    @ApiModelProperty("环境名称")
    private String resourceName;
    /**
     * The listed codes skip 2 and 4, and the setter does no checking, so any integer or null
     * passes through as given.
     */
    @ApiModelProperty("类型，0开发环境，1模型训练,3数据标注,5模型服务")
    private Integer resourceType;
    /**
     * Status codes are not enumerated in this class, and the field is null until set.
     */
    @ApiModelProperty("环境状态")
    private Integer resourceStatus;
    @ApiModelProperty("用户名")
    private String username;
    @ApiModelProperty("姓名")
    private String fullName;

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public Integer getResourceStatus() {
        return resourceStatus;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceStatus(Integer resourceStatus) {
        this.resourceStatus = resourceStatus;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
