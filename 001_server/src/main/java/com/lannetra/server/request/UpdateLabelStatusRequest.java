/*
 * Sets a label's status. labelId must be non-blank when the request is validated; the Integer
 * status has no constraint and may be null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@ApiModel("修改标签状态请求参数")
@Data
public class UpdateLabelStatusRequest {
    @NotBlank(message = "标签ID不能为空")
    @ApiModelProperty("标签id")
    private String labelId;

    @ApiModelProperty("状态")
    private Integer status;
}
