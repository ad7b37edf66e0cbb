/*
 * One registration-page config item: a name and its nameZh_cn text, integer status and type, an
 * isLogin flag and a remark. All are boxed or object types, so unset values are null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListUserConfigResponse", description = "注册页配置")
@Data
public class ListUserConfigResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("名称")
    private String nameZh_cn;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("是否登录项")
    private Integer isLogin;

    @ApiModelProperty("备注")
    private String remark;
}
