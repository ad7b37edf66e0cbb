/*
 * Edits an administrator. Only id is marked required, and the other fields hold new values such as
 * password, contact details, notice switch and role.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "EditMgrUserRequest", description = "修改管理员")
@Data
public class EditMgrUserRequest {
    @ApiModelProperty(value = "管理员编号", required = true)
    private Long id;

    @ApiModelProperty("用户名")
    private String name;

    @ApiModelProperty("密码")
    private String pwd;

    @ApiModelProperty("昵称")
    private String nickname;

    @ApiModelProperty("手机号")
    private String tel;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Uses 0 for notices off and 1 for notices on, as the annotation states.
     */
    @ApiModelProperty("通知状态 0关闭 1开启")
    private Integer noticeStatus;

    @ApiModelProperty("角色编号")
    private Long roleId;
}
