/*
 * Lists one process on a GPU card: card id, process id, name and memory used, all as strings;
 * Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "ListK8sEngineGpuProcessResponse", description = "gpu卡管理列表")
@Data
public class ListK8sEngineGpuProcessResponse {
    @ApiModelProperty(value = "gpu卡编号")
    private String gpuUUID;

    @ApiModelProperty(value = "进程号")
    private String pid;

    @ApiModelProperty(value = "进程名称")
    private String processName;

    @ApiModelProperty(value = "使用显存量")
    private String usedGpuMemory;


}
