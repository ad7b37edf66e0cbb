/*
 * Body for editing a user's basic profile: id is required, and the remaining fields plus extension
 * entries are the editable values.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.model.response.ExtendInfoBaseResponse;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "BaseUserRequest", description = "修改用户基本信息")
@Data
public class BaseUserRequest {
    @ApiModelProperty(value = "用户编号", required = true)
    private Long id;

    @ApiModelProperty("手机号")
    private String phone;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("密码")
    private String password;

    /**
     * Reuses the response type ExtendInfoBaseResponse as input, so each entry carries an id with
     * config_value and config_remark.
     */
    @ApiModelProperty("扩展信息")
    private List<ExtendInfoBaseResponse> con_list;
}
