/*
 * Describes one support ticket row. It holds id and ticket number, title, description, an integer
 * status with its text form, the submitter and username, the submit time, and operation text.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListTicketResponse", description = "工单列表")
@Data
public class ListTicketResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("工单编号")
    private String ticketNumber;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("问题描述")
    private String questionDescribe;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    @ApiModelProperty("提交人")
    private String owner;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("提交时间")
    private Date submitTime;

    /**
     * Shares the submit-time label with submitTime but is a separate String, not derived from that
     * Date here.
     */
    @ApiModelProperty("提交时间")
    private String submit;

    @ApiModelProperty("操作")
    private String operator;
}
