/*
 * Describes one version of a platform image: its tag string, a status flag, its creation time as a
 * string, and a list of label entries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 获取平台镜像版本返回对象
 */
@ApiModel(value = "GetPlatformImageTagsResponse", description = "获取平台镜像详情返回对象")
public class GetPlatformImageTagsResponse {
    //版本号
    @ApiModelProperty(value = "版本号")
    private String tag;
    //状态
    @ApiModelProperty(value = "状态")
    private Boolean status;
    //创建时间
    @ApiModelProperty(value = "创建时间")
    private String created;
    //标签
    @ApiModelProperty(value = "标签")
    private List<GetPlatformImageTagsLabelResponse> label;

    public String getTag() {
        return tag;
    }

    /**
     * A boxed Boolean, so callers must allow for null before unboxing.
     */
    public Boolean getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Returns the stored list itself, which is null until setLabel runs because the field has no
     * initializer.
     */
    public List<GetPlatformImageTagsLabelResponse> getLabel() {
        return label;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setLabel(List<GetPlatformImageTagsLabelResponse> label) {
        this.label = label;
    }
}
