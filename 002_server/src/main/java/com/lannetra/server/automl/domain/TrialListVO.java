/*
 * Response body for a set of trials: the row values, the column headers with their types, a total
 * count and a namespace, on top of ResultResponse's fields. Headers and trials are separate lists,
 * so any match between a header and a value inside each TrialVO depends on whoever fills both.
 */
package com.lannetra.server.automl.domain;

import com.lannetra.server.model.response.ResultResponse;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class TrialListVO extends ResultResponse {

    @ApiModelProperty("数据列表值")
    private List<TrialVO> trials;


    @ApiModelProperty("数据列表表头及对应数据类型")
    private List<TrialHeaderVO> headers;


    /**
     * Set on its own, and nothing here makes it equal to trials.size().
     */
    @ApiModelProperty("总记录数")
    private Integer size;




    /**
     * Undocumented in the API model; it is stored and returned as given.
     */
    private String namespace;

    public List<TrialVO> getTrials() {
        return trials;
    }

    public List<TrialHeaderVO> getHeaders() {
        return headers;
    }

    public Integer getSize() {
        return size;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setTrials(List<TrialVO> trials) {
        this.trials = trials;
    }

    public void setHeaders(List<TrialHeaderVO> headers) {
        this.headers = headers;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
