/*
 * Summary of one image tag's adaptation record: the tag text plus its enable state, adaptation
 * mode and whether it carries labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description: 镜像版本信息
 */
@ApiModel(value = "镜像版本")
public class ImageTagInfoModel {

    @ApiModelProperty(value = "版本适配记录Id")
    private Long id;

    @ApiModelProperty(value = "版本")
    private String tag;

    /**
     * The boxed Integer codes here and in the next two fields can be null, and no range check
     * keeps them within 0 and 1.
     */
    @ApiModelProperty(value = "状态：0禁用，1启用")
    private Integer state;

    @ApiModelProperty(value = "0:手动适配;1:系统适配")
    private Integer type;

    /**
     * A 0/1 flag only; unlike ImageTagModel, this summary carries no label list.
     */
    @ApiModelProperty(value = "是否打标签：0未打标签，1已打标签")
    private Integer isLabeled;

    public void setId(Long id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setIsLabeled(Integer isLabeled) {
        this.isLabeled = isLabeled;
    }

    public Long getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public Integer getState() {
        return state;
    }

    public Integer getType() {
        return type;
    }

    public Integer getIsLabeled() {
        return isLabeled;
    }
}
