/*
 * Represents one in-site message row. It joins the message and its push state with the related
 * organization, department, team, user and creator.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListAccountNoticeResponse", description = "站内信列表")
@Data
public class ListAccountNoticeResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("内容")
    private String content;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("推送状态")
    private Integer state;

    /**
     * Shares the push-state label with state and holds that status as text next to the integer
     * code.
     */
    @ApiModelProperty("推送状态")
    private String stateZh_cn;

    /**
     * Organization, department and team each come as a GUID string paired with a display name.
     */
    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("部门编号")
    private String departmentsGuid;

    @ApiModelProperty("部门名称")
    private String departmentsName;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("团队")
    private String team;

    @ApiModelProperty("团队编号")
    private String teamGuid;
}
