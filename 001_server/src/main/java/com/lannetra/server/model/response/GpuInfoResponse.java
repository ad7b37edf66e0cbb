/*
 * Carries one GPU's readings as plain strings, one field per reading, with Lombok's @Data
 * supplying accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GpuInfoResponse", description = "GPU信息")
@Data
public class GpuInfoResponse {
    @ApiModelProperty("GPU编号")
    private String gpu;

    @ApiModelProperty("风扇转速")
    private String fan_speed;

    @ApiModelProperty("温度")
    private String gpu_temp;

    @ApiModelProperty("显存使用")
    private String fb_used;
}
