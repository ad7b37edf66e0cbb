/*
 * Maps a support ticket row in t_ticket with its submitter, number, status, text, images and
 * soft-delete flag, plus its follow-up entries from t_ticket_continue.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "Ticket")
@org.hibernate.annotations.Table(appliesTo = "t_ticket", comment = "工单信息表")
@Table(name = "t_ticket")
public class Ticket extends BaseEntity {
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.ticketNumber")
    @Column(name = "ticket_number", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '工单编号'")
    private String ticketNumber;


    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    /**
     * Status per the column comment: 0 pending, 1 handled or in progress, 2 closed. The column is
     * null until it is set.
     */
    @Column(name = "status", columnDefinition = "tinyint(2) DEFAULT NULL COMMENT '状态：0待处理，1已处理（处理中），2已关闭'")
    private Integer status;

    @Column(name = "submit_time", columnDefinition = "datetime DEFAULT NULL COMMENT '提交时间'")
    private Date submitTime;

    /**
     * Declared as varchar(20), so a title longer than 20 characters does not fit the column.
     */
    @Column(name = "title", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '标题'")
    private String title;

    @Column(name = "question_describe", columnDefinition = "text COMMENT '问题描述'")
    private String questionDescribe;

    @Column(name = "img", columnDefinition = "text COMMENT '图片地址'")
    private String img;

    /**
     * 0 means available and 1 deleted. Nothing in this entity filters on the flag.
     */
    @Column(name = "deleted", columnDefinition = "tinyint(1) DEFAULT '0' COMMENT '0表示可用，1表示删除'")
    private Integer deleted;

    /**
     * TicketContinue.ticket owns ticket_id, so an entry added here without its ticket set is saved
     * with a null ticket_id. Persisting a new ticket also persists new entries in this list, and
     * removing it removes them. Merge is not cascaded.
     */
    @OrderBy("submit_time asc")
    @OneToMany(mappedBy = "ticket",
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE},
            fetch = FetchType.LAZY)
    private List<TicketContinue> ticketContinue;

}
