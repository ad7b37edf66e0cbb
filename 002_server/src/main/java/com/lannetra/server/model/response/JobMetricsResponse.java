/*
 * Carries a live monitoring snapshot for a training job, added to ResultResponse: a list of usage
 * samples of caller-chosen type T, a training status code and the elapsed training time.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * @Description: 实时监控
 */
@ApiModel(value = "训练任务实时监控")
public class JobMetricsResponse<T> extends ResultResponse {

    @ApiModelProperty(value = "资源使用率")
    private List<T> list;

    @ApiModelProperty(value = "训练状态")
    private Integer status;

    /**
     * Elapsed time is preformatted text, so no unit or duration type is imposed here.
     */
    @ApiModelProperty(value = "训练时长")
    private String trainTime;

    public List<T> getList() {
        return list;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }
}
