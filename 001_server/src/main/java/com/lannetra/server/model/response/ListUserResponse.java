/*
 * Describes one user row: identifiers, contact details, status with its text form, and
 * organization. It also holds the manager count, level, and two scheduling priorities, one for
 * development environments and one for training.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListUserResponse", description = "用户列表")
@Data
public class ListUserResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("手机号")
    private String phone;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusValue;

    /**
     * The three organization fields use snake_case, so Lombok generates getOrg_id, getOrg_guid and
     * getOrg_name.
     */
    @ApiModelProperty("组织id")
    private Long org_id;

    @ApiModelProperty("组织编号")
    private String org_guid;

    @ApiModelProperty("组织名称")
    private String org_name;

    @ApiModelProperty("管理员数")
    private Integer managerCount;

    @ApiModelProperty("级别")
    private Integer level;

    /**
     * Both priorities are boxed Integers; null means none was set, which differs from a priority
     * of zero.
     */
    @ApiModelProperty("开发环境优先级")
    private Integer resourcePriority;

    @ApiModelProperty("训练优先级")
    private Integer jobPriority;

    @ApiModelProperty("创建时间")
    private Date createdAt;
}
