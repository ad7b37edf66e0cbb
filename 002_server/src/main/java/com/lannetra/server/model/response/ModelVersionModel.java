/*
 * A minimal entry for one model version, carrying only its id, its version label and its creation
 * time. Each is read and written through a plain get/set pair with swagger labels. Here the time
 * field is spelled createdAt, not createAt as in ModelModel.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("模型版本")
public class ModelVersionModel {
    @ApiModelProperty("版本id")
    private Long id;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
