/*
 * Request body that sets, for one GPU card model, how many slices it is cut into for shared and
 * for mGPU use. Both counts must be present, and they report the same message key when missing.
 */
package com.lannetra.server.model.request;

import javax.validation.constraints.NotNull;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class EditGpuNumOfCutRequest {

    @ApiModelProperty("gpu卡型号")
    private String gpuType;

    @ApiModelProperty("共享切割数")
    @NotNull(message = "msg.pricepackage.slice.error")
    private Integer shareNumOfCut;

    @ApiModelProperty("mgpu切割数")
    @NotNull(message = "msg.pricepackage.slice.error")
    @JsonProperty("mGPUNumOfCut")
    private Integer mGPUNumOfCut;
}
