/*
 * One row of a training-job version comparison: the version identity, its run parameters and four
 * evaluation metrics. Every metric is kept as a string, so values arrive preformatted and any
 * numeric comparison needs parsing outside this class.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "版本对比")
public class JobCompareModel {
    @ApiModelProperty(value = "版本id")
    private Long id;

    @ApiModelProperty(value = "版本号")
    private String version;

    /**
     * Run parameters are a single string, not a map, so their structure is whatever the producer
     * wrote.
     */
    @ApiModelProperty(value = "运行参数")
    private String params;

    /**
     * Metrics held as text compare character by character: "0.9" sorts after "0.85", but "10"
     * sorts before "9".
     */
    @ApiModelProperty(value = "F1值")
    private String f1;

    @ApiModelProperty(value = "召回率")
    private String recall;

    @ApiModelProperty(value = "精确率")
    private String precision;

    @ApiModelProperty(value = "准确率")
    private String accuracy;

    public Long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getParams() {
        return params;
    }

    public String getF1() {
        return f1;
    }

    public String getRecall() {
        return recall;
    }

    public String getPrecision() {
        return precision;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setF1(String f1) {
        this.f1 = f1;
    }

    public void setRecall(String recall) {
        this.recall = recall;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }
}
