/*
 * Stores one mail and SMS notification task as a row of t_notice, tied many-to-one to a User
 * through user_id. Several fields hold JSON or delimited text that code outside this class builds
 * and parses. sendContent carries the template data, sendType holds the channel codes, email and
 * phone hold recipient lists, and sendRecord holds the send times. sendCycle, sendTimes and
 * sendComplete describe a repeat schedule, but the class only stores them and checks nothing.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 邮件短信通知
 *
 */
@Entity(name="Notice")
@org.hibernate.annotations.Table(appliesTo = "t_notice",comment = "邮件短信通知信息表")
@Table(name = "t_notice")
public class Notice extends BaseEntity {

    /**
     * 用户名或AI训练名等
     */
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '用户名或AI训练名等'")
    private String name;

    /**
     * 用户
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id",
            columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    /**
     * 发送邮件标题
     */
    @Type(type = "text")
    @Column(name = "send_content_email_title", columnDefinition = "text COMMENT '发送邮件标题'")
    private String sendContentEmailTitle;

    /**
     * 发送邮件内容
     */
    @Type(type = "text")
    @Column(name = "send_content_email_content", columnDefinition = "text COMMENT '发送邮件内容'")
    private String sendContentEmailContent;

    /**
     * 发送内容
     * 格式如{"type":"通知类型","phone":{"number":"短信模版编号","param":["参数1","参数2","参数3"]},"email":{"templateInvokeName":"模版名字","param":{"替换的占位符1":"替换的占位符值1","替换的占位符2":"替换的占位符值2 "}}}
     */
    @Type(type = "text")
    @Column(name = "send_content", columnDefinition = "text COMMENT '发送内容 格式如{\"type\":\"通知类型\",\"phone\":{\"number\":\"短信模版编号\",\"param\":[\"参数1\",\"参数2\",\"参数3\"]},\"email\":{\"templateInvokeName\":\"模版名字\",\"param\":{\"替换的占位符1\":\"替换的占位符值1\",\"替换的占位符2\":\"替换的占位符值2 \"}}}'")
    private String sendContent;

    /**
     * 发送形式短信1,邮件2,，如["1","2","3"]
     */
    @Column(name = "send_type", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '发送形式短信1,邮件2,，如[\"1\",\"2\",\"3\"]'")
    private String sendType;

    /**
     * 发送周期(单位小时)
     */
    @Column(name = "send_cycle", columnDefinition = "int(20) DEFAULT NULL COMMENT '发送周期(单位小时)'")
    private Integer sendCycle;

    /**
     * 发送次数
     */
    @Column(name = "send_times", columnDefinition = "int(20) DEFAULT NULL COMMENT '发送次数'")
    private Integer sendTimes;

    /**
     * 邮件地址 多个则用 ; 分割
     */
    @Column(name = "email", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '邮件地址 多个则用 ; 分割'")
    private String email;

    /**
     * 手机号,多个则用 ; 分割
     */
    @Column(name = "phone", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '手机号,多个则用 ; 分割'")
    private String phone;

    /**
     * 0未完成,1已完成
     */
    @Column(name = "send_complete", columnDefinition = "int(2) DEFAULT NULL COMMENT '0未完成,1已完成'")
    private Integer sendComplete;

    /**
     * 发送记录，json格式的时间 如["2018-04-10 11:21:36","2018-04-10 11:21:36","2018-04-10 11:21:36"]
     */
    @Column(name = "send_record", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '发送记录，json格式的时间 如[\"2018-04-10 11:21:36\",\"2018-04-10 11:21:36\",\"2018-04-10 11:21:36\"]'")
    private String sendRecord;

    /**
     * 备注
     */
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    public String getName() {
        return name;
    }

    /**
     * The User is joined on user_id and loaded eagerly, the many-to-one default.
     */
    public User getUser() {
        return user;
    }

    public String getSendContentEmailTitle() {
        return sendContentEmailTitle;
    }

    public String getSendContentEmailContent() {
        return sendContentEmailContent;
    }

    /**
     * JSON shaped as {type, phone:{number, param:[...]}, email:{templateInvokeName,
     * param:{placeholder:value}}}. SMS parameters are positional in an array, while email
     * parameters are keyed by the placeholder they replace.
     */
    public String getSendContent() {
        return sendContent;
    }

    /**
     * A JSON array of channel codes stored as strings, where 1 is SMS and 2 is email. For example,
     * ["1","2"] asks for both channels.
     */
    public String getSendType() {
        return sendType;
    }

    /**
     * Interval between sends, counted in hours. It is null unless set, because the column has no
     * default.
     */
    public Integer getSendCycle() {
        return sendCycle;
    }

    /**
     * Number of sends for this task, stored as an Integer that may be null.
     */
    public Integer getSendTimes() {
        return sendTimes;
    }

    /**
     * Several addresses are joined with ';', and the whole list must fit in 255 characters. The
     * phone field uses the same convention.
     */
    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * 0 means sending is not finished and 1 means it is finished. The column has no default, so an
     * unset value is null.
     */
    public Integer getSendComplete() {
        return sendComplete;
    }

    /**
     * A JSON array of send times in yyyy-MM-dd HH:mm:ss form. Each quoted time takes 21
     * characters, and each one after the first adds a comma, so n entries take 22n+1 characters.
     * Only 11 entries fit in varchar(255).
     */
    public String getSendRecord() {
        return sendRecord;
    }

    public String getRemark() {
        return remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No cascade is declared, so the User must already be persistent when the notice is flushed.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setSendContentEmailTitle(String sendContentEmailTitle) {
        this.sendContentEmailTitle = sendContentEmailTitle;
    }

    public void setSendContentEmailContent(String sendContentEmailContent) {
        this.sendContentEmailContent = sendContentEmailContent;
    }

    public void setSendContent(String sendContent) {
        this.sendContent = sendContent;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public void setSendCycle(Integer sendCycle) {
        this.sendCycle = sendCycle;
    }

    public void setSendTimes(Integer sendTimes) {
        this.sendTimes = sendTimes;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSendComplete(Integer sendComplete) {
        this.sendComplete = sendComplete;
    }

    public void setSendRecord(String sendRecord) {
        this.sendRecord = sendRecord;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
