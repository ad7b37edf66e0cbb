/*
 * Records the start and end times of one hyperparameter-tuning trial, identified by a trial uid
 * and an event namespace. Unlike the other record tables, it does not extend BaseEntity. It
 * declares its own auto-increment id instead, so it carries no columns from that base class.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.Table;

/**
 * 超参调优资源使用时长记录表。
 */
@Entity(name = "ReferTrialDuration")
@Table(appliesTo = "t_reference_trial_duration",comment = "超参调优训练资源使用时长记录表")
@javax.persistence.Table(name = "t_reference_trial_duration")
public class ReferTrialDuration {

    /**
     * The database assigns the id on insert, so it stays null until the row is saved. With
     * IDENTITY, Hibernate runs the INSERT as soon as the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", columnDefinition = "bigint(20) NOT NULL AUTO_INCREMENT COMMENT '主键，自增'")
    protected Long id;

    /**
     * The DDL default '' applies only when an INSERT leaves the column out. A null uid written
     * explicitly breaks the NOT NULL rule.
     */
    @Column(name = "uid", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'trial uid'")
    private String uid;

    @Column(name = "start", columnDefinition = "datetime DEFAULT NULL COMMENT '开始时间'")
    private Date start;
    @Column(name = "end", columnDefinition = "datetime DEFAULT NULL COMMENT '结束时间'")
    private Date end;
    /**
     * Has the same NOT NULL and default '' rule as uid.
     */
    @Column(name = "namespace", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event namespace'")
    private String namespace;

    public Long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
