/*
 * Describes one fork record for API output: project id and name, the forking user, a deletion flag
 * and a creation time, each held in a field with a plain getter and setter.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("fork记录")
public class ForkLogModel {
    @ApiModelProperty("项目id")
    private Long id;

    @ApiModelProperty("项目名称")
    private String projectName;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * deleted is a boxed Integer flag, so an unset value is null rather than 0 and must be checked
     * before unboxing.
     */
    @ApiModelProperty("是否删除")
    private Integer deleted;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * Returns the stored Date object, which is mutable, so a caller changing it alters this
     * record.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
