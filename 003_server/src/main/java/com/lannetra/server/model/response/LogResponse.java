/*
 * Returns log text on top of the base result, along with a page count and a scroll identifier.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "日志返回类", description = "v3.3新增参数scrollId")
public class LogResponse extends ResultResponse {
    @ApiModelProperty(value = "日志内容")
    @Getter
    @Setter
    private String log;
    @ApiModelProperty(value = "日志总页数")
    @Getter
    @Setter
    private Long pages = 1L;
    @ApiModelProperty(value = "scrollId标识")
    @Getter
    @Setter
    private String scrollId;
}
