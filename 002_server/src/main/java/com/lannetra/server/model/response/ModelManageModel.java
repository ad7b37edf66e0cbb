/*
 * Summary record of one managed model: its numeric id and string guid, name, version count,
 * remark, creator identity and whether that creator has left, plus creation and update times. It
 * is a plain bean with getters and setters and does not extend ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("模型管理")
public class ModelManageModel {

    /**
     * id, createdAt and updatedAt are protected rather than private, so subclasses can use them
     * directly as well as through the accessors.
     */
    @ApiModelProperty("模型管理id")
    protected Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * A stored count that is set on its own; this class holds no versions from which to derive it.
     */
    @ApiModelProperty("版本数")
    private Integer versionNum;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * A string identifier kept separately from the numeric id.
     */
    @ApiModelProperty("ID")
    private String guid;

    @ApiModelProperty("创建者id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Coded 0 while the creator is still present and 1 once they have left. setCreatorQuited
     * accepts any Integer.
     */
    @ApiModelProperty("环境归属者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("创建时间")
    protected Date createdAt;

    @ApiModelProperty("更新时间")
    protected Date updatedAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVersionNum() {
        return versionNum;
    }

    public String getRemark() {
        return remark;
    }

    public String getGuid() {
        return guid;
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

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersionNum(Integer versionNum) {
        this.versionNum = versionNum;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
