/*
 * Describes one team from a user's side: team identity and description, member count,
 * organization, the user's member role as code and text, and the join time.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListUserTeamResponse", description = "用户团队列表")
@Data
public class ListUserTeamResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("成员数")
    private Integer memberCount;

    @ApiModelProperty("组织id")
    private Long orgId;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("成员角色")
    private Integer level;

    /**
     * Text form of level; both fields carry the member-role label.
     */
    @ApiModelProperty("成员角色")
    private String levelValue;

    /**
     * Spelled createAt, not createdAt as in other rows, which matters for accessor names and any
     * mapping by field name.
     */
    @ApiModelProperty("加入时间")
    private Date createAt;
}
