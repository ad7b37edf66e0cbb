/*
 * A ticket's detail on top of ResultResponse. Its follow-up messages are held in ticketContinue as
 * nested objects of this same type.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "GetTicketResponse", description = "工单详情")
@Getter
@Setter
public class GetTicketResponse extends ResultResponse {
    @ApiModelProperty("用户名")
    private String username;

    /**
     * submitTime is the Date value and submit is a separate string form of it; the two are not
     * kept in step here.
     */
    @ApiModelProperty("提交时间")
    private Date submitTime;

    @ApiModelProperty("提交时间")
    private String submit;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("问题描述")
    private String questionDescribe;

    /**
     * Type 0 is a customer message and 1 an administrator message; typeZh_cn holds the display
     * text.
     */
    @ApiModelProperty("类型 0客户 1管理员")
    private Integer type;

    @ApiModelProperty("类型")
    private String typeZh_cn;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("图片")
    private String[] imgUrls;

    /**
     * A recursive list of this same type, so each follow-up can carry its own nested list. The
     * depth depends on how the list is filled, not on this class.
     */
    @ApiModelProperty("工单沟通记录")
    private List<GetTicketResponse> ticketContinue;
}
