/*
 * Describes one project for listing or display: its id, guid, name, image and remark; its type and
 * status codes; the owning user's id, username and full name; and its creation and start times.
 * The class has no behaviour. Each field is stored and returned unchanged through a get/set pair,
 * and the swagger annotations give the API-documentation labels. MLabStorageProjectModel carries
 * nearly the same fields, but it drops the image and startedAt fields and adds mountAt.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("项目")
public class MLabProjectModel {
    @ApiModelProperty("项目id")
    private Long id;

    @ApiModelProperty("guid")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Type and status are bare Integer codes whose values are not defined in this class, and both
     * may be null.
     */
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * The userId identifies the owner. The username and full name are display values set
     * separately, so nothing here keeps them in step with the userId.
     */
    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * The start time is distinct from the creation time and may be null when no start time has
     * been set.
     */
    @ApiModelProperty("启动时间")
    private Date startedAt;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getType() {
        return type;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }
}
