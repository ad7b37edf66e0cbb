/*
 * Query for a service's token usage statistics between startTime and endTime, optionally for one
 * user, with pixelWidth as the granularity; no field here is validated.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel("token用量统计请求参数")
@Data
public class TokenStatisticRequest {
    @ApiModelProperty("服务id")
    private String serviceId;

    @ApiModelProperty("开始时间")
    private Long startTime;

    @ApiModelProperty("结束时间")
    private Long endTime;

    @ApiModelProperty("统计粒度")
    private Integer pixelWidth;

    @ApiModelProperty("用户id")
    private String userId;
}
