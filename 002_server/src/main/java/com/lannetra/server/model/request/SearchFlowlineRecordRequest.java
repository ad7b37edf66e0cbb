/*
 * Asks for the run records of one pipeline, with an optional sort direction on start time.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 流水线记录请求参数 开始时间排序
 **/
public class SearchFlowlineRecordRequest {

    /**
     * Checked only by bean validation. A missing id arrives as null and fails there.
     */
    @NotNull
    @ApiModelProperty("流水线id")
    private Long flowlineId;

    /**
     * Holds an ordering flag, not a timestamp, even though it is named like a time value.
     */
    @ApiModelProperty("按开始时间排序0:降序1:升序")
    private Integer beginTime;

    public Long getFlowlineId() {
        return flowlineId;
    }

    public void setFlowlineId(Long flowlineId) {
        this.flowlineId = flowlineId;
    }

    public Integer getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Integer beginTime) {
        this.beginTime = beginTime;
    }
}
