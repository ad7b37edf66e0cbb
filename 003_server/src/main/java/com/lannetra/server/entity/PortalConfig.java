/*
 * Maps one home page configuration item in t_portal_config, such as a navigation link, a slide or
 * a product feature. Items form a tree through a plain parent id, are ordered by orders, and are
 * shown or hidden by status.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;

@Getter
@Setter
@Entity(name = "PortalConfig")
@Table(appliesTo = "t_portal_config",comment = "首页配置信息表")
@javax.persistence.Table(name = "t_portal_config")
public class PortalConfig extends BaseEntity {

    /**
     * Selects the section the item belongs to: navigation, slideshow, framework, feature,
     * presentation, case or information.
     */
    @Column(name = "portal_key", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'navigation网站导航，slideshow轮播图，framework支持框架，feature产品特点，presentation产品介绍，case产品案例，information底部相关信息'")
    private String portalKey;

    /**
     * Only name, logoUrl and remark carry OperatorLogCompar, each with its own message key.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.pic.url")
    @Column(name = "logo_url", columnDefinition = "varchar(500) DEFAULT NULL COMMENT '图片路径'")
    private String logoUrl;

    @Column(name = "url", columnDefinition = "varchar(500) DEFAULT NULL COMMENT '平台链接地址'")
    private String url;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.remark")
    @Column(name = "remark", columnDefinition = "text DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * Held as a bare id rather than an association, so loading the parent takes a separate query
     * by this value.
     */
    @Column(name = "parent_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '父配置项'")
    private Long parentId;


    /**
     * This is the reverse of the quota status: here 0 means shown and 1 means hidden.
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '状态：0启用(显示)，1禁用(不显示)'")
    private Integer status;

    @Column(name = "orders", columnDefinition = "int(20) DEFAULT NULL COMMENT '排序'")
    private Integer orders;

    /*
    网站导航网址是否更新
     */
    @Column(name = "updated_type", columnDefinition = "int(1) DEFAULT '0' COMMENT '0不是最新，1最新(用户端要更新图片到本地)'")
    private Integer updatedType;

    /*
    产品特点：跳转到敬请期待页面
     */
    @Column(name = "expect", columnDefinition = "int(1) DEFAULT '0' COMMENT '0表示没有(敬请期待)1表示显示'")
    private Integer expect;


}
