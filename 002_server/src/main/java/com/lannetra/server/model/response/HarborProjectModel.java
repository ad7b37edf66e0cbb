/*
 * Plain data holder for one image-repository group in Swagger-documented responses. A caller fills
 * it through the setters and a serializer reads it back through the getters, with no logic or
 * validation in between. The access level, module type, permission and creator-quit flags are
 * boxed Boolean or Integer codes, so each can be null when unset and no range is enforced here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "镜像仓库")
public class HarborProjectModel {

    @ApiModelProperty(value = "镜像仓库分组id")
    private Long projectId;

    @ApiModelProperty(value = "镜像仓库分组名称")
    private String name;

    /**
     * Boxed Boolean with three states: true for public, false for private, and null when never
     * set. An unboxing check such as if (getPublicType()) throws a NullPointerException on null.
     */
    @ApiModelProperty(value = "访问级别(false: private, true: public)")
    private Boolean publicType;

    @ApiModelProperty(value = "镜像仓库数")
    private Integer count;

    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * Integer code rather than an enum, so any value is stored as given, including ones other than
     * 0 and 1.
     */
    @ApiModelProperty(value = "0:训练环境和训练任务 1:模型服务")
    private Integer type;

    @ApiModelProperty(value = "0没有权限，１可操作")
    private Integer permission;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;

    @ApiModelProperty(value = "环境归属者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public Boolean getPublicType() {
        return publicType;
    }

    public Integer getCount() {
        return count;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getType() {
        return type;
    }

    public Integer getPermission() {
        return permission;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicType(Boolean publicType) {
        this.publicType = publicType;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setPermission(Integer permission) {
        this.permission = permission;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }
}
