/*
 * Carries the settings of one Katib experiment back to the caller: the objective spec, the trial
 * limits, the parameter search spaces, and the algorithm and metrics collector names. It extends
 * ResultResponse, so these fields travel alongside whatever that base type holds. Values go in
 * through the setters and come back out through the getters with no checks or copying, so the
 * parameter list passed in is the same list returned.
 */
package com.lannetra.server.automl.domain;

import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;
import com.lannetra.server.model.response.ResultResponse;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ExperimentDetailVO extends ResultResponse {
    @ApiModelProperty("目标")
    private V1beta1ObjectiveSpec objective;

    /**
     * Boxed Integer, so a limit left unset stays null rather than zero; the same holds for
     * maxTrial and parallelTrial, and nothing here checks that the parallel count stays within the
     * trial limits.
     */
    @ApiModelProperty("最大失败次数")
    private Integer maxFailedTrial;

    @ApiModelProperty("最大试验数")
    private Integer maxTrial;

    @ApiModelProperty("并行试验数")
    private Integer parallelTrial;

    @ApiModelProperty("参数")
    private List<V1beta1ParameterSpec> parameters;

    /**
     * Algorithm and collector are plain names, not the Katib spec objects used for objective and
     * parameters.
     */
    @ApiModelProperty("算法")
    private String algorithm;

    @ApiModelProperty("收集器")
    private String collector;

    public V1beta1ObjectiveSpec getObjective() {
        return objective;
    }

    public Integer getMaxFailedTrial() {
        return maxFailedTrial;
    }

    public Integer getMaxTrial() {
        return maxTrial;
    }

    public Integer getParallelTrial() {
        return parallelTrial;
    }

    public List<V1beta1ParameterSpec> getParameters() {
        return parameters;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getCollector() {
        return collector;
    }

    public void setObjective(V1beta1ObjectiveSpec objective) {
        this.objective = objective;
    }

    public void setMaxFailedTrial(Integer maxFailedTrial) {
        this.maxFailedTrial = maxFailedTrial;
    }

    public void setMaxTrial(Integer maxTrial) {
        this.maxTrial = maxTrial;
    }

    public void setParallelTrial(Integer parallelTrial) {
        this.parallelTrial = parallelTrial;
    }

    public void setParameters(List<V1beta1ParameterSpec> parameters) {
        this.parameters = parameters;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }
}
