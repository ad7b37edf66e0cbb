/*
 * Extends V1beta1ExperimentSpec with the labels of a saved parameter set: the related
 * hyperparameter-tuning id, a parameter name and remark, and a task version id. The added fields
 * are plain properties with getters and setters, and everything else comes from the inherited
 * spec.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

public class ExperimentParamRequest extends V1beta1ExperimentSpec {

    /**
     * 对应超参调优ID
     */
    @NotNull
    @ApiModelProperty(value = "对应超参调优ID", required = true)
    private Long id;
    /**
     * 参数名称
     */
    @NotNull
    @ApiModelProperty(value = "参数名称")
    private String paramName;
    /**
     * 参数备注
     */
    @ApiModelProperty(value = "参数备注")
    private String paramRemark;
    /**
     * 任务版本id
     */
    @ApiModelProperty(value = "任务版本id")
    private Long jobVersionId;

    public Long getId() {
        return id;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamRemark() {
        return paramRemark;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamRemark(String paramRemark) {
        this.paramRemark = paramRemark;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }
}
