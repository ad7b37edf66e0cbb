/*
 * Holds one email template: a name, a title, the body, a remark, a soft-delete flag and a type
 * telling how the content is used.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

@Entity(name = "TemplateEmail")
@Table(appliesTo = "t_template_email", comment = "邮件模版表")
@javax.persistence.Table(name = "t_template_email")
public class TemplateEmail extends BaseEntity {

    /**
     * 邮件模版名称
     */
    @Column(name= "template_name",columnDefinition = "varchar(50) DEFAULT NULL COMMENT '邮件模版名称'")
    private String templateName;

    /**
     * Title limited to 50 characters, the same limit as the template name.
     */
    @Column(name= "template_title",columnDefinition = "varchar(50) DEFAULT NULL COMMENT '邮件模版标题'")
    private String templateTitle;


    /**
     * Body kept in a longtext column, so long HTML content fits without a varchar limit.
     */
    @Column(name= "template_content" ,columnDefinition = "longtext COMMENT '邮件模板内容'")
    private String templateContent;

    @Column(name= "remark" ,columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * No column name is given, so it comes from the field name under the naming strategy; 0 usable
     * and 1 deleted, and unlike Storage and TKeyPair the field has no Java default and starts
     * null.
     */
    @Column(columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * 0 marks an HTML template to send and 1 marks template-format content, by the column comment;
     * this column name also comes from the field.
     */
    @Column(columnDefinition = "tinyint(1) comment '0表示发送的html格式模版,1表示模版格式内容'")
    private Integer type;

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public String getTemplateContent() {
        return templateContent;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Integer getType() {
        return type;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
