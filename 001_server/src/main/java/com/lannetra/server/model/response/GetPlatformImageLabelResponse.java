/*
 * Describes a preset label for platform images: its id, its name, a selected flag, and the module
 * codes it applies to.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 获取平台镜像预设标签详细信息
 */
@ApiModel(value = "GetPlatformImageLabelResponse", description = "获取平台镜像详情返回对象")
public class GetPlatformImageLabelResponse {
    // id
    @ApiModelProperty(value = "id")
    private Integer id;
    // 名称
    @ApiModelProperty(value = "名称")
    private String name;
    // 0未选中，1已选
    @ApiModelProperty(value = "0未选中，1已选")
    private Integer selected;
    // 0训练环境，1训练任务,2推理服务
    @ApiModelProperty(value = "0训练环境，1训练任务,2推理服务")
    private List<Integer> module;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Selected is a nullable Integer, and nothing limits it to 0 or 1.
     */
    public Integer getSelected() {
        return selected;
    }

    /**
     * Returns the stored list itself. The field has no initializer, so it is null until setModule
     * is called, and one label can list several module codes.
     */
    public List<Integer> getModule() {
        return module;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    public void setModule(List<Integer> module) {
        this.module = module;
    }
}
