/*
 * Describes one support ticket for a response, with its number, status, submit time, title,
 * description and file reference, on top of whatever fields BaseEntity brings.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.entity.BaseEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;

@ApiModel(value = "工单")
public class TicketModel extends BaseEntity {

    /**
     * By the annotation's pattern, a number is a fixed prefix, an eight-digit date and a
     * six-character tail, for example one filed on a given day starts with that day's digits after
     * the prefix.
     */
    @ApiModelProperty(value = "工单编号(gd20171225xxxxxx)")
    private String ticketNumber;

    /**
     * Codes are 0 pending, 1 handled or in progress, 2 closed; the setter takes any Integer,
     * including null.
     */
    @ApiModelProperty(value = "状态：0待处理，1已处理（处理中），2已关闭")
    private Integer status;

    @ApiModelProperty(value = "提交时间")
    private Date submitTime;

    @ApiModelProperty(value = "标题")
    private String title;

    /**
     * The columnDefinition of "text" asks JPA for an unbounded text column rather than a
     * length-limited varchar, so long descriptions fit.
     */
    @ApiModelProperty(value = "问题描述")
    @Column(columnDefinition = "text")
    private String questionDescribe;

    /**
     * The file reference uses the same text column type, so it is not capped at a short length.
     */
    @Column(columnDefinition = "text")
    @ApiModelProperty(value = "文件")
    private String img;

    public String getTicketNumber() {
        return ticketNumber;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestionDescribe() {
        return questionDescribe;
    }


    public String getImg() {
        return img;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuestionDescribe(String questionDescribe) {
        this.questionDescribe = questionDescribe;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
