/*
 * Maps one SMS template row in t_template_sms, holding its name, code, message type, content and
 * remark. Rows form two levels: per the column comments, an initial template has type 0 and no
 * access key id, and each template in normal use (type 1) points back to its initial template
 * through parentTemplate.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "TemplateSms")
@org.hibernate.annotations.Table(appliesTo = "t_template_sms", comment = "短信模版表")
@Table(name = "t_template_sms")
public class TemplateSms extends BaseEntity {


    @Column(name = "template_name",
            columnDefinition = "varchar(50) DEFAULT NULL COMMENT '短信模版名称'")
    private String templateName;

    @Column(name = "template_code",
            columnDefinition = "varchar(30) DEFAULT NULL COMMENT '短信模板Code'")
    private String templateCode;

    /**
     * Message type: 0 verification code, 1 notification, 2 promotion, 3 international or Hong
     * Kong, Macao and Taiwan messages. The DDL default of 1 applies only when an insert leaves the
     * column out.
     */
    @Column(name = "template_type",
            columnDefinition = "tinyint(3) UNSIGNED DEFAULT '1' comment '短信类型。取值：0：验证码。1：短信通知。2：推广短信。3：国际/港澳台消息'")
    private Integer templateType;

    @Column(name = "template_content",
            columnDefinition = "varchar(500) DEFAULT NULL COMMENT '模板内容，长度不超过500个字符。'")
    private String templateContent;

    /**
     * Per the column comment, null marks an initial template; otherwise it holds the access key id
     * of the cloud account that owns the template.
     */
    @Column(name = "access_key_id", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '对应阿里云用户accessKeyId，为空表示初始化短信模版'")
    private String accessKeyId;

    @Column(name = "type", columnDefinition = "tinyint(3) UNSIGNED DEFAULT '0' comment '0:初始化模版，1:正常使用短信模版'")
    private Integer type;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * Loaded lazily, so Hibernate fails when it is read outside an open session. A null key means
     * the row has no parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_template_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '对应初始化模版id'")
    private TemplateSms parentTemplate;

    @Column(columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;
}
