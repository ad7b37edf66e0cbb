/*
 * Full detail of one image tag's adaptation: tag and enable state, attached labels, push time,
 * adaptation progress and mode, and the namespace of the adaptation job. It shares id, tag, state
 * and type with ImageTagInfoModel without inheriting from it. It drops the isLabeled flag in
 * favour of the full labels list, so a change to a shared field has to be made in both classes.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * @Description: 镜像适配详情
 */
@ApiModel(value = "镜像版本详情")
public class ImageTagModel {

    @ApiModelProperty(value = "版本适配记录Id")
    private Long id;

    @ApiModelProperty(value = "版本")
    private String tag;

    @ApiModelProperty(value = "状态：0禁用，1启用")
    private Integer state;

    /**
     * The list reference is stored as given, without copying or null checks.
     */
    @ApiModelProperty(value = "标签")
    private List<ImageLabelModel> labels;

    @ApiModelProperty(value = "推送时间")
    private Date createTime;

    /**
     * Five-valued progress code from -1 to 3. Codes 2 and 3 are separate documented states, so a
     * check for success must decide whether to accept both.
     */
    @ApiModelProperty(value = "适配状态:-1:适配失败,0:待适配,1:适配中,2:适配成功,3:已适配")
    private Integer status;

    @ApiModelProperty(value = "适配job namespace")
    private String namespace;

    @ApiModelProperty(value = "适配方式:0:手动适配;1:系统适配")
    private Integer type;

    /**
     * A tag may target several modules, for example [1] for training tasks only.
     */
    @ApiModelProperty("0训练环境，1训练任务,2推理服务")
    private List<Integer> module;

    public void setId(Long id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setLabels(List<ImageLabelModel> labels) {
        this.labels = labels;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setModule(List<Integer> module) {
        this.module = module;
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

    public List<ImageLabelModel> getLabels() {
        return labels;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getStatus() {
        return status;
    }

    public String getNamespace() {
        return namespace;
    }

    public Integer getType() {
        return type;
    }

    public List<Integer> getModule() {
        return module;
    }
}
