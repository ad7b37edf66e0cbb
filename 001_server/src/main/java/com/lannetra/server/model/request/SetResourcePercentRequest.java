/*
 * A request bean setting how much CPU and memory a host keeps in reserve; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class SetResourcePercentRequest {

    @ApiModelProperty(value = "主机编号", required = true)
    @NotNull(message = "msg.engine.id.error")
    private Long id;

    @ApiModelProperty(value = "资源cpu预留比例", required = true)
    @NotNull(message = "msg.engine.resourcePercent.error")
    private Double resourceCpuPercent;

    @ApiModelProperty(value = "资源内存预留比例", required = true)
    @NotNull(message = "msg.engine.resourcePercent.error")
    private Double resourceMemPercent;
}
