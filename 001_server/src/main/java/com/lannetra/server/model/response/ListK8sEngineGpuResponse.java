/*
 * Carries one GPU card's row for a list response: its node, card id, model, status, usage and
 * memory usage as text, and a nested list of process entries. Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @Description Gpu卡管理
 */
@ApiModel(value = "ListK8sEngineGpuResponse", description = "gpu卡管理列表")
@Data
public class ListK8sEngineGpuResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("节点名称")
    private String nodeName;

    @ApiModelProperty("gpu卡编号")
    private String gpuUUID;

    @ApiModelProperty("gpu卡型号")
    private String gpuType;

    @ApiModelProperty("状态")
    private String status;

    /**
     * Usage is held as a String rather than a number, so no numeric range is enforced here.
     */
    @ApiModelProperty("使用率")
    private String usageRate;

    @ApiModelProperty("显存使用率")
    private String memoryUsageRate;

    /**
     * This field is package-private, unlike the others, but Lombok still generates its getter and
     * setter. It is not initialised, so it stays null until set.
     */
    @ApiModelProperty("进程信息")
    List<ListK8sEngineGpuProcessResponse> processesInfo;

}
