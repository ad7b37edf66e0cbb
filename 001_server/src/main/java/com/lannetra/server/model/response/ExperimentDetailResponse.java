/*
 * Detail of a hyperparameter experiment built on ResultResponse. The objective and parameter list
 * use the Katib v1beta1 model types directly; the trial limits are plain integers, and algorithm
 * and collector are carried as names.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ExperimentDetailResponse", description = "实验详情")
@Getter
@Setter
public class ExperimentDetailResponse extends ResultResponse {
    @ApiModelProperty("目标")
    private V1beta1ObjectiveSpec objective;

    @ApiModelProperty("最大失败次数")
    private Integer maxFailedTrial;

    @ApiModelProperty("最大试验数")
    private Integer maxTrial;

    @ApiModelProperty("并行试验数")
    private Integer parallelTrial;

    /**
     * Each V1beta1ParameterSpec entry describes one tuned parameter in the Katib form.
     */
    @ApiModelProperty("参数")
    private List<V1beta1ParameterSpec> parameters;

    @ApiModelProperty("算法")
    private String algorithm;

    @ApiModelProperty("收集器")
    private String collector;
}
