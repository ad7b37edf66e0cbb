/*
 * Identifies one tag of a platform image to delete, by image name and tag name.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DeletePlatformImageTagRequest", description = "获取平台镜像详情返回对象")
public class DeletePlatformImageTagRequest {
    @ApiModelProperty("镜像名称")
    private String name;
    @ApiModelProperty("tag名称")
    private String tagName;

    public String getName() {
	return name;
    }

    public String getTagName() {
	return tagName;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setTagName(String tagName) {
	this.tagName = tagName;
    }
}
