/*
 * Request body that enables or disables a platform image, either as a whole or for a single tag.
 * It carries the new status next to the status before the change. None of the fields has a
 * validation constraint.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 修改镜像状态请求对象
 */
@ApiModel(value = "EditPlatfoemImageStatusRequest", description = "修改平台镜像状态")
public class EditPlatfoemImageStatusRequest {
    @ApiModelProperty(value = "镜像名字", required = true)
    private String name;

    /**
     * A Boolean wrapper, so a missing value arrives as null instead of false, even though it is
     * documented as required.
     */
    @ApiModelProperty(value = "状态", required = true)
    private Boolean status;

    /**
     * Optional: when null, the status applies to the whole image; when set, only to that one tag.
     */
    @ApiModelProperty(value = "标签名字 如果不传启用禁用整个镜像，传了启用禁用单个tag", required = false)
    private String tagName;

    /**
     * The status before the edit, kept alongside the requested status.
     */
    @ApiModelProperty("修改之前的状态")
    private Boolean statusBefore;

    public String getName() {
        return name;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getTagName() {
        return tagName;
    }

    public Boolean getStatusBefore() {
        return statusBefore;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setStatusBefore(Boolean statusBefore) {
        this.statusBefore = statusBefore;
    }
}
