/*
 * Summarizes one user ticket for a list, carrying its id, number, title, a short excerpt of the
 * description, the submit time and the status.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "用户工单")
public class UserTicketModel {

    @ApiModelProperty(value = "id")
    private Long id;

    @ApiModelProperty(value = "工单编号")
    private String ticketNumber;

    @ApiModelProperty(value = "标题")
    private String title;

    /**
     * The annotation calls for the description to be cut to at most fifteen characters plus an
     * ellipsis, but the setter stores whatever string it receives, so any shortening has to happen
     * before it is called.
     */
    @ApiModelProperty(value = "问题描述,工单内容截取不超过十五个字的文…")
    private String describe;

    @ApiModelProperty(value = "提交时间")
    private Date submitTime;

    /**
     * Same status codes as the full ticket: 0 pending, 1 in progress, 2 closed.
     */
    @ApiModelProperty(value = "状态：0待处理，1处理中，2已关闭")
    private Integer status;

    public Long getId() {
        return id;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getDescribe() {
        return describe;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the text as given, with no length check or truncation.
     */
    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
