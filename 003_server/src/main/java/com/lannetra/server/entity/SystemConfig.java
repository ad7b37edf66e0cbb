/*
 * Stores one named configuration value per row of t_system_config, with a remark and a flag
 * telling whether the value is stored encrypted. Name, value and remark carry OperatorLogCompar
 * keys, while the encrypt flag has none.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

/**
 * 系统配置信息表
 */
@Entity(name = "SystemConfig")
@Table(appliesTo = "t_system_config", comment = "系统配置信息表")
@javax.persistence.Table(name = "t_system_config")
public class SystemConfig extends BaseEntity {

    /**
     * NOT NULL in the column definition, so saving with a null name fails in the database; nothing
     * in this mapping makes names unique.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "config_name", columnDefinition = "varchar(100) NOT NULL COMMENT '配置名称'")
    private String configName;

    /**
     * A text column, so values are not bound by the varchar limits used elsewhere; it is also NOT
     * NULL.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.value")
    @Column(name = "config_value", columnDefinition = "text NOT NULL COMMENT '配置值'")
    private String configValue;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.remark")
    @Column(name = "remark", columnDefinition = "varchar(1000) DEFAULT NULL COMMENT '备注'")
    private String remark;

    /**
     * 0 plain and 1 encrypted, with a database default of 0; this class neither encrypts nor
     * decrypts, so getConfigValue returns whatever was stored.
     */
    @Column(name = "encrypt", columnDefinition = "int(2) DEFAULT '0' COMMENT '是否加密 0不加密，1加密'")
    private Integer encrypt;

    public String getConfigName() {
        return configName;
    }

    public String getConfigValue() {
        return configValue;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getEncrypt() {
        return encrypt;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setEncrypt(Integer encrypt) {
        this.encrypt = encrypt;
    }
}
