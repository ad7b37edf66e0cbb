/*
 * Describes which images a department (group) is given: the group id, the chosen images as
 * FrameModel entries, and a type code that picks the target module.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.model.response.FrameModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel(value = "部门管理镜像")
public class ImageAllotRequest {
    @NotNull
    @ApiModelProperty("部门id")
    private Long groupId;

    /**
     * Per the property text, each entry names an image in project/repo:version form; the list
     * itself is not validated and may be null or empty.
     */
    @ApiModelProperty("选择镜像(project/repo:version)")
    private List<FrameModel> imageSelects;

    /**
     * 0 means training environments and training jobs; 1 means model services.
     */
    @ApiModelProperty("0:训练环境和训练任务 1:模型服务")
    private Integer type;

    public Long getGroupId() {
        return groupId;
    }

    public List<FrameModel> getImageSelects() {
        return imageSelects;
    }

    public Integer getType() {
        return type;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setImageSelects(List<FrameModel> imageSelects) {
        this.imageSelects = imageSelects;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
