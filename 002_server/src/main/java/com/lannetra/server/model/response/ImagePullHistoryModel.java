/*
 * Describes one image import attempt as shown in an import history list: the source registry and
 * image, the target group, the outcome and the user behind it. All fields are plain values filled
 * by setters. Status and pullTime are strings, so any formatting or parsing happens outside this
 * class.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description: 镜像导入历史
 */
@ApiModel(value = "镜像导入历史")
public class ImagePullHistoryModel {

    @ApiModelProperty(value = "id")
    private Long id;

    /**
     * The Swagger description for this field is empty, so the API docs give no meaning for name.
     */
    @ApiModelProperty(value = "")
    private String name;

    @ApiModelProperty(value = "镜像仓库")
    private String registry;

    @ApiModelProperty(value = "镜像")
    private String image;

    @ApiModelProperty(value = "所属分组")
    private String project;

    /**
     * Status is free text, not an enum. Failed, Succeed and InProgress are the documented values,
     * and any other string is stored unchanged.
     */
    @ApiModelProperty(value = "状态:Failed 失败;Succeed 成功; InProgress 导入中")
    private String status;

    /**
     * Held as a preformatted string rather than a Date, so no time zone or format is applied here.
     */
    @ApiModelProperty(value = "导入时间")
    private String pullTime;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;

    /**
     * Boxed 0/1 flag that stays null when the creator state was not filled in.
     */
    @ApiModelProperty(value = "环境归属者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty(value = "用户ID")
    private Long userId;

    /**
     * No link to status is enforced, so errorMessage can be set for any status or left null.
     */
    @ApiModelProperty(value = "错误信息")
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegistry() {
        return registry;
    }

    public String getImage() {
        return image;
    }

    public String getProject() {
        return project;
    }

    public String getStatus() {
        return status;
    }

    public String getPullTime() {
        return pullTime;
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

    public Long getUserId() {
        return userId;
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

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPullTime(String pullTime) {
        this.pullTime = pullTime;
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

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
