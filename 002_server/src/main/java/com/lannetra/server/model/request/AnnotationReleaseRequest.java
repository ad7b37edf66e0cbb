/*
 * Asks to publish an annotation into a dataset, and only the annotation id is @NotNull. A null
 * datasetId means a new dataset is created, and per the API notes name and remark apply to that
 * new dataset. Otherwise the existing dataset with that id is the target. Sample and label counts
 * are optional.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("标注发布到数据集请求参数")
public class AnnotationReleaseRequest {

    @NotNull
    @ApiModelProperty(value = "标注id", required = true)
    private Long id;

    @ApiModelProperty(value = "数据集id(null：新建数据集)", required = true)
    private Long datasetId;

    @ApiModelProperty(value = "样本数")
    private Integer samples;

    @ApiModelProperty(value = "标签数")
    private Integer labels;

    /**
     * Per the API notes, used only when datasetId is null.
     */
    @ApiModelProperty(value = "新建数据集：名称", required = true)
    private String name;

    @ApiModelProperty(value = "新建数据集：备注")
    private String remark;

    public Long getId() {
        return id;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
