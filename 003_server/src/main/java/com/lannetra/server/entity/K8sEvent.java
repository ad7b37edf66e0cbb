/*
 * Maps one cluster event to a row of t_k8s_event. The row holds where the event happened, its
 * type, reason, message and resource kind, its first and last occurrence times, and a popup flag.
 * Unlike the other entities, it declares its own auto-increment id instead of inheriting one. Its
 * accessors read and write fields with no logic.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import javax.persistence.Table;

/**
 * 事件表
 */
@Entity(name = "K8sEvent")
@org.hibernate.annotations.Table(appliesTo = "t_k8s_event", comment = "K8S事件信息表")
@Table(name = "t_k8s_event")
public class K8sEvent {
    /**
     * With IDENTITY, the database assigns the id on insert, so the id stays null on a new object
     * until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", columnDefinition = "bigint(20) NOT NULL AUTO_INCREMENT COMMENT '主键，自增'")
    protected Long id;
    /**
     * These columns are NOT NULL with an empty-string default, but Hibernate sends every mapped
     * column on insert. Leaving any of these String fields null therefore makes the insert fail
     * instead of storing an empty string.
     */
    @Column(name = "name", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event name'")
    private String name;         // 事件名称
    @Column(name = "namespace", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event namespace'")
    private String namespace;    // 命名空间
    @Column(name = "event_id", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event_id'")
    private String eventId;  // 事件UID
    @Column(name = "type", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event type Warning or Normal'")
    private String type;         // Warning or Normal
    @Column(name = "reason", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event reason'")
    private String reason;       // 事件原因
    /**
     * message has no default at all, so it must be set before saving.
     */
    @Column(name = "message", columnDefinition = "text NOT NULL COMMENT 'event message'")
    private String message;      // 事件消息
    @Column(name = "kind", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event kind'")
    private String kind;         // 资源类型
    /**
     * Times are kept as varchar text, so any SQL sorting or range comparison works on the string.
     * That order matches time order only if every value uses the same fixed-width format.
     */
    @Column(name = "first_occurrence_time", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event first occurrence time'")
    private String firstOccurrenceTime;
    @Column(name = "last_occurrence_time", columnDefinition = "varchar(64) NOT NULL DEFAULT '' COMMENT 'event last occurrence time'")
    private String lastOccurrenceTime;
    /**
     * Popup code: -1 hidden, 0 unknown, 1 shown. The default of 0 applies only when the insert
     * leaves the column out.
     */
    @Column(name = "popup", columnDefinition = "int(1) DEFAULT '0' COMMENT '是否弹出显示 -1：不显示 0：未知 1：显示'")
    private Integer popup;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEventId() {
        return eventId;
    }

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public String getKind() {
        return kind;
    }

    public String getFirstOccurrenceTime() {
        return firstOccurrenceTime;
    }

    public String getLastOccurrenceTime() {
        return lastOccurrenceTime;
    }

    public Integer getPopup() {
        return popup;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setFirstOccurrenceTime(String firstOccurrenceTime) {
        this.firstOccurrenceTime = firstOccurrenceTime;
    }

    public void setLastOccurrenceTime(String lastOccurrenceTime) {
        this.lastOccurrenceTime = lastOccurrenceTime;
    }

    public void setPopup(Integer popup) {
        this.popup = popup;
    }
}
