/*
 * Carries only the id of the price package whose status is to be changed.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ModPricePackageRequest", description = "修改套餐状态")
@Data
public class ModPricePackageRequest {
    @ApiModelProperty(value = "套餐编号", required = true)
    private Long id;
}
