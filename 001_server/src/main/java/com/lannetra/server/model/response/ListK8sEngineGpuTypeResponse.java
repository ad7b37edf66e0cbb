/*
 * Describes one GPU model as a list row, with its two cut counts and last update time. @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * @Description Gpu卡管理
 */
@ApiModel(value = "ListK8sEngineGpuTypeResponse", description = "gpu卡型号管理列表")
@Data
public class ListK8sEngineGpuTypeResponse {

  @ApiModelProperty("gpu卡型号")
  private String gpuType;

  @ApiModelProperty("共享切割数")
  private Integer shareNumOfCut;

  /**
   * Lombok names the accessors for this field getMGPUNumOfCut and setMGPUNumOfCut.
   */
  @ApiModelProperty("mgpu切割数")
  private Integer mGPUNumOfCut;

  @ApiModelProperty("更新时间")
  private Date updatedAt;
}
