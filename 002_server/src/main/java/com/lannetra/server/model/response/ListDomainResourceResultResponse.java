/*
 * Pages a list of per-domain remaining resources of element type T, adding the record and page
 * counts and aggregate GPU, CPU and memory figures.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "区域资源剩余")
@Getter
@Setter
public class ListDomainResourceResultResponse<T> extends ResultResponse {
    @ApiModelProperty(value = "区域资源剩余")
    private List<T> list;
    /**
     * The Long record total and the Integer page count are both set by callers; neither is derived
     * from the list here.
     */
    @ApiModelProperty(value = "总记录数")
    private Long size;
    @ApiModelProperty(value = "总页数")
    private Integer pages;
    @ApiModelProperty(value = "GPU数量")
    private Integer gpuNum;
    @ApiModelProperty(value = "CPU数量")
    private Integer cpuNum;
    @ApiModelProperty(value = "内存数量G")
    private Integer memoryNum;
}
