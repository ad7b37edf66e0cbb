/*
 * Base response, extended by the list and log responses, that carries a status code, a message,
 * and the name and guid of the resource involved.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.Constants.Constants;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel("基础返回类")
public class ResultResponse {
    @ApiModelProperty(value = "状态码:-1系统错误;0消息提示;1正常返回", required = true)
    @Getter
    @Setter
    private Integer code = Constants.SC_OK;
    @ApiModelProperty(value = "消息提示内容")
    @Getter
    @Setter
    private String message;
    @ApiModelProperty(value = "当前接口调用涉及的资源名称")
    @Getter
    @Setter
    private String entity;
    @ApiModelProperty(value = "当前接口调用涉及的资源guid")
    @Getter
    @Setter
    private String guid;
}
