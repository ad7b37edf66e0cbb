/*
 * Maps one row of t_mgr_operation_log, a record of an action taken on the management side: who
 * acted and on whom, the content and its parameters, the time taken, the result, and the menu and
 * domain it happened under. Both table annotations name the same table. The Hibernate one only
 * adds the table comment to generated DDL, and the JPA one sets the mapped name. Each
 * columnDefinition string is MySQL DDL and takes effect only when Hibernate creates the schema.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

/**
 * JPQL queries use the entity name MgrOperationLog. The id and other inherited columns are mapped
 * by BaseEntity.
 */
@Entity(name = "MgrOperationLog")
@Table(appliesTo = "t_mgr_operation_log", comment = "管理端操作记录信息表")
@javax.persistence.Table(name = "t_mgr_operation_log")
public class MgrOperationLog extends BaseEntity {

    /**
     * 操作者
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作者'")
    private String operator;
    /**
     * 0表示前端操作，１表示后台操作
     */
    @Column(name = "operator_role", columnDefinition = "int(2) DEFAULT '0' COMMENT '0表示前端操作，１表示后台操作'")
    private Integer operatorRole;
    /**
     * 被操作者
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT '被操作者'")
    private String username;
    /**
     * 操作内容
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作内容'")
    private String content;
    /**
     * content中需要替换的值，格式用##分割
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'content中需要替换的值，格式用##分割'")
    private String param;
    /**
     * 请求所用时间
     */
    @Column(columnDefinition = "bigint(20) DEFAULT NULL COMMENT '请求所用时间'")
    private Long duration;
    /**
     * 所属目录 1.业务管理，2.运维管理，3.配置管理，4.财务管理，5.安全中心，6.系统设置
     */
    @Column(name = "indexs", columnDefinition = "int(11) DEFAULT NULL COMMENT '所属目录 1.业务管理，2.运维管理，3.配置管理，4.财务管理，5.安全中心，6.系统设置'")
    private Integer index;
    /**
     * -1表示失败，0表示成功
     */
    @Column(columnDefinition = "int(11) DEFAULT NULL COMMENT '-1表示失败，0表示成功'")
    private Integer res;
    /**
     * No description is attached to this column. By default Hibernate lists every mapped column in
     * its INSERT, so a null field is written as NULL, and DEFAULT '0' applies only to rows
     * inserted by other means.
     */
    @Column(columnDefinition = "int(2) DEFAULT '0'")
    private Integer type;
    /**
     * 内容描述
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    /**
     * 所在菜单名称:一级菜单-二级菜单
     */
    @Column(name = "menu_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '所在菜单名称:一级菜单-二级菜单'")
    private String menuName;
    /**
     * A many-to-one fetches eagerly by default, so loading a log also loads its MgrMenu.
     * NO_CONSTRAINT keeps generated DDL from adding a foreign key on menu_id, so the database
     * accepts a menu_id with no matching menu row. menuName is a separate text column and does not
     * follow later changes to the referenced menu.
     */
    @ManyToOne
    @JoinColumn(name = "menu_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '菜单编号'", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private MgrMenu menu;
    /**
     * 操作内容描述
     */
    @Column(name = "content_details", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '操作内容详情'")
    private String contentDetails;
    /**
     * content_details中需要替换的值，格式用##分割
     */
    @Lob
    @Type(type = "text")
    @Column(name = "param_details", columnDefinition = "text COMMENT 'content_details中需要替换的值，格式用##分割'")
    private String paramDetails;
    /**
     * 操作之前内容描述
     */
    @Lob
    @Type(type = "text")
    @Column(name = "content_details_before", columnDefinition = "text COMMENT '操作之前内容详情'")
    private String contentDetailsBefore;
    /**
     * 操作之后内容描述
     */
    @Lob
    @Type(type = "text")
    @Column(name = "content_details_after", columnDefinition = "text COMMENT '操作之后内容详情'")
    private String contentDetailsAfter;

    /**
     * 多对１
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'", foreignKey = @ForeignKey(name = "none", value = ConstraintMode.NO_CONSTRAINT))
    private Domain domain;

    /**
     * Accessors read and write fields directly with no checks, so the codes and lengths described
     * in the column comments are not enforced here.
     */
    public String getOperator() {
        return operator;
    }

    public Integer getOperatorRole() {
        return operatorRole;
    }

    public String getUsername() {
        return username;
    }

    public String getContent() {
        return content;
    }

    /**
     * Limited to varchar(255), while paramDetails is a TEXT column.
     */
    public String getParam() {
        return param;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * The field is stored in column indexs. Native SQL must use that column name, while JPQL uses
     * the field name.
     */
    public Integer getIndex() {
        return index;
    }

    public Integer getRes() {
        return res;
    }

    public Integer getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public String getMenuName() {
        return menuName;
    }

    public MgrMenu getMenu() {
        return menu;
    }

    public String getContentDetails() {
        return contentDetails;
    }

    public String getParamDetails() {
        return paramDetails;
    }

    public String getContentDetailsBefore() {
        return contentDetailsBefore;
    }

    public String getContentDetailsAfter() {
        return contentDetailsAfter;
    }

    /**
     * domain is LAZY, so this may return an uninitialised proxy. Reading its fields after the
     * session closes throws Hibernate's LazyInitializationException.
     */
    public Domain getDomain() {
        return domain;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setOperatorRole(Integer operatorRole) {
        this.operatorRole = operatorRole;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setRes(Integer res) {
        this.res = res;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setMenu(MgrMenu menu) {
        this.menu = menu;
    }

    public void setContentDetails(String contentDetails) {
        this.contentDetails = contentDetails;
    }

    public void setParamDetails(String paramDetails) {
        this.paramDetails = paramDetails;
    }

    public void setContentDetailsBefore(String contentDetailsBefore) {
        this.contentDetailsBefore = contentDetailsBefore;
    }

    public void setContentDetailsAfter(String contentDetailsAfter) {
        this.contentDetailsAfter = contentDetailsAfter;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
