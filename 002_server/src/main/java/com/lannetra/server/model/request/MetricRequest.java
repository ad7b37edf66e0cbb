/*
 * Request body bounding a monitoring window by two timestamps in seconds.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("时间段监控请求参数")
public class MetricRequest {
    /**
     * Both bounds are boxed and optional, and nothing here checks that begin is not after end.
     */
    @ApiModelProperty("开始时间(秒)")
    private Long begin;

    @ApiModelProperty("结束时间(秒)")
    private Long end;

    public Long getBegin() {
        return begin;
    }

    public Long getEnd() {
        return end;
    }

    public void setBegin(Long begin) {
        this.begin = begin;
    }

    public void setEnd(Long end) {
        this.end = end;
    }
}
