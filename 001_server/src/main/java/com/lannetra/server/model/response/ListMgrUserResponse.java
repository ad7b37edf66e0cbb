/*
 * Shapes one account row for the user list response: identity, login name, display name, roles
 * text, contact data, state, level, remark, notification settings and update time. The numeric
 * active and noticeStatus codes travel with string value fields. The notice and allroles lists
 * start empty rather than null, so they can be iterated or added to without a null check until a
 * setter replaces them.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.model.request.MgrUserNoticeRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ApiModel(value = "ListMgrUserResponse",
        description = "账户列表返回对象")
@Getter
@Setter
public class ListMgrUserResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("唯一标识")
    private String guid;

    @ApiModelProperty("账号")
    private String name;

    @ApiModelProperty("姓名")
    private String nikename;

    @ApiModelProperty("角色")
    private String roles;

    @ApiModelProperty("电话")
    private String tel;

    /**
     * The integer state code is paired with activeValue, which holds its text form.
     */
    @ApiModelProperty("状态")
    private Integer active;

    @ApiModelProperty("状态值")
    private String activeValue;

    @ApiModelProperty("角色级别")
    private Integer level;

    @ApiModelProperty("角色邮箱")
    private String email;

    @ApiModelProperty("描述")
    private String remark;

    /**
     * The annotation defines 0 as off and 1 as on. noticeStatusValue carries the matching text.
     */
    @ApiModelProperty(value = "是否开启通知0表示不开启，１表示开启",required = true)
    private Integer noticeStatus;

    @ApiModelProperty(value = "是否开启通知0表示不开启，１表示开启",required = true)
    private String noticeStatusValue;

    /**
     * Reuses the request type MgrUserNoticeRequest as its element type.
     */
    @ApiModelProperty(value = "通知列表",required = true)
    private List<MgrUserNoticeRequest> notice = new ArrayList<>();

    /**
     * Starts as an empty ArrayList. Calling the setter with null would replace it with null.
     */
    @ApiModelProperty(value = "所有的角色(主要用于列表通过角色查找)",required = true)
    private List<GetMgrRoleResponse> allroles = new ArrayList<>();
    
    @ApiModelProperty("更新时间")
    private Date updatedAt;

}
