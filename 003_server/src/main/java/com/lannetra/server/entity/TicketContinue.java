/*
 * Maps one follow-up entry on a ticket in t_ticket_continue: its text, image paths and submit
 * time, and whether an administrator replied or the user added details.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "TicketContinue")
@org.hibernate.annotations.Table(appliesTo = "t_ticket_continue", comment = "工单回复记录信息表")
@Table(name = "t_ticket_continue")
public class TicketContinue extends BaseEntity {

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.content")
    @Column(name = "continue_content", columnDefinition = "text COMMENT '问题补充'")
    private String continueContent;

    /**
     * Owning side of Ticket.ticketContinue. Only this field writes ticket_id, so it must be set
     * for the entry to appear in the ticket's list after reload.
     */
    @ManyToOne
    @JoinColumn(name = "ticket_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '工单'")
    private Ticket ticket;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.image.url")
    @Column(name = "img" , columnDefinition = "text COMMENT '图片地址'")
    private String img;

    /**
     * 0 is an administrator reply and 1 a user supplement. The DDL default of 0 applies only when
     * an insert leaves the column out.
     */
    @Column(name = "type", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0管理端回复,1用户补充'")
    private Integer type;

    @Column(name = "submit_time", columnDefinition = "datetime DEFAULT NULL COMMENT '提交时间'")
    private Date submitTime;

    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

}
