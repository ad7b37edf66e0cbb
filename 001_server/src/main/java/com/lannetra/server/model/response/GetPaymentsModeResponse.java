/*
 * A billing mode as an integer type code with its display name.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "GetPaymentsModeResponse", description = "计费模式")
@Data
public class GetPaymentsModeResponse {
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("名称")
    private String name;
}
