/*
 * Extends V1beta1ExperimentSpec with what a tuning run needs for a model training version: an
 * environment name, a remark, the training version id, and the option to save the parameters under
 * a name and remark. saveParam starts at 0, which its Swagger note defines as do not save, so a
 * request that never sets it leaves saving off. Per the same note, 1 means save. name, remark and
 * jobVersionId are marked @NotNull, but that only takes effect when a validator runs.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

public class ExperimentRequest extends V1beta1ExperimentSpec {


    /**
     * 环境名称
     */
    @NotNull
    @ApiModelProperty(value = "资源环境名称", required = true)
    private String name;

    /**
     * 备注
     */
    @NotNull
    @ApiModelProperty(value = "备注", required = true)
    private String remark;

    /**
     * 对应模型训练版本ID
     */
    @NotNull
    @ApiModelProperty(value = "对应模型训练版本ID", required = true)
    private Long jobVersionId;

    /**
     * The default of 0 is assigned when the object is constructed, so it remains only if no later
     * setter call replaces it. A setSaveParam(null) leaves null, not 0.
     */
    @ApiModelProperty(value = "保存参数: 0 不保存;1 保存")
    private Integer saveParam = 0;

    /**
     * 参数名称
     */
    @ApiModelProperty(value = "参数名称")
    private String paramName;
    /**
     * 参数备注
     */
    @ApiModelProperty(value = "参数备注")
    private String paramRemark;


    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public Integer getSaveParam() {
        return saveParam;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamRemark() {
        return paramRemark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    /**
     * Stores whatever it is given. Only 0 and 1 are described, and other values or null are not
     * rejected here.
     */
    public void setSaveParam(Integer saveParam) {
        this.saveParam = saveParam;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamRemark(String paramRemark) {
        this.paramRemark = paramRemark;
    }
}
