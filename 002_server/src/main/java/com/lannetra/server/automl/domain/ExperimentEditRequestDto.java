/*
 * Request body for editing a saved experiment parameter set. It inherits every field of Katib's
 * V1beta1ExperimentSpec and adds a record id, a name, the linked training job version id and a
 * remark. The @NotNull marks on id and jobVersionId are javax.validation constraints, enforced
 * only where the incoming object is validated, such as at a @Valid controller argument.
 */
package com.lannetra.server.automl.domain;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

public class ExperimentEditRequestDto extends V1beta1ExperimentSpec {


    @ApiModelProperty(value = "参数id", required = true)
    @NotNull
    private Long id;

    @ApiModelProperty("参数名称")
    private String name;

    @ApiModelProperty(value = "对应模型训练版本ID", required = true)
    @NotNull
    private Long jobVersionId;

    @ApiModelProperty("参数备注")
    private String paramRemark;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public String getParamRemark() {
        return paramRemark;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public void setParamRemark(String paramRemark) {
        this.paramRemark = paramRemark;
    }

}
