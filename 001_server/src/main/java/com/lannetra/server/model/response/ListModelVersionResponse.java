/*
 * Holds the id, version string and creation time of one model version for list responses. The
 * setters store each value as given, and the getters hand back the same references, including the
 * mutable createdAt Date.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: ListModelVersionResponse //模型管理版本列表返回对象
 */
@ApiModel(value = "ListModelVersionResponse", description = "模型管理版本列表返回对象")
public class ListModelVersionResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * Leaves all three fields null until they are set.
     */
    public ListModelVersionResponse() {
    }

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
