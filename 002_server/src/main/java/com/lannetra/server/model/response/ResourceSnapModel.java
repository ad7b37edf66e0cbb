/*
 * Holds one development-environment snapshot for API responses: id, name, remark, creation and
 * recovery times, image and an in-use flag. Each field is set and read on its own, with no checks
 * or defaults, so every field stays null until its setter is called.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("开发环境快照")
public class ResourceSnapModel {
    @ApiModelProperty("快照id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * Stays null unless a caller sets it, because nothing in this class derives it from createdAt.
     */
    @ApiModelProperty("恢复时间")
    private Date recoverAt;

    @ApiModelProperty("镜像")
    private String image;

    /**
     * Documented as 0 for no and 1 for yes. As an Integer it can also be null or any other number,
     * because setUsing does no check.
     */
    @ApiModelProperty("是否使用中:0否;1是")
    private Integer using;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getRecoverAt() {
        return recoverAt;
    }

    public String getImage() {
        return image;
    }

    public Integer getUsing() {
        return using;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setRecoverAt(Date recoverAt) {
        this.recoverAt = recoverAt;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUsing(Integer using) {
        this.using = using;
    }
}
