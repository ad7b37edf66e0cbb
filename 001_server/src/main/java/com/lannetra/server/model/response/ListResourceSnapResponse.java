/*
 * Holds one snapshot entry for an environment (id, name, remark, creation time and latest restore
 * time) as a plain bean with getters and setters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListResourceSnapResponse", description = "当前环境镜像列表返回对象")
public class ListResourceSnapResponse {

    @ApiModelProperty(value = "id")
    private Long id;

    @ApiModelProperty(value = "快照名称")
    private String name;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    /**
     * recoverAt is protected rather than private, so subclasses and classes in this package can
     * assign it directly without setRecoverAt; it stays null until a restore time is set.
     */
    @ApiModelProperty(value = "最新恢复时间")
    protected Date recoverAt;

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
}
