/*
 * Edits one registration page item by id: its name, remark, status, type and whether it is a login
 * item.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditRegisterPageRequest", description = "修改注册页配置")
@Data
public class EditRegisterPageRequest {
    @ApiModelProperty(value = "编号", required = true)
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("类型")
    private Integer type;

    /**
     * An Integer rather than a Boolean flag; the accepted values are not defined here.
     */
    @ApiModelProperty("是否登录项")
    private Integer isLogin;
}
