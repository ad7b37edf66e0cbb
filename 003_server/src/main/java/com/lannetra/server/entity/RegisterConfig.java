/*
 * Maps name–value settings for registration, stored in t_register_config with a remark for each
 * entry. Rows are read and written through plain accessors with no checks or defaults.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

/**
 * 注册配置信息表
 */
@Entity(name = "RegisterConfig")
@Table(appliesTo = "t_register_config",comment = "注册配置信息表")
@javax.persistence.Table(name = "t_register_config")
public class RegisterConfig extends BaseEntity {

    /**
     * The column allows only 36 characters, so a longer name fails or is cut off by the database.
     */
    @Column(name = "name", columnDefinition = "varchar(36) DEFAULT NULL COMMENT '指标名称'")
    private String name;
    /**
     * The Java field is value but the column is config_value, so JPQL uses value while native SQL
     * must use config_value.
     */
    @Column(name = "config_value", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '指标值'")
    private String value;
    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getRemark() {
        return remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
