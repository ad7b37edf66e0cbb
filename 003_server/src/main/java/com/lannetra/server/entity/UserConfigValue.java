/*
 * Maps one stored value of a user config item, linking a user and a UserConfigs entry in
 * t_user_config_value.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "UserConfigValue")
@org.hibernate.annotations.Table(appliesTo = "t_user_config_value", comment = "用户配置值信息表")
@Table(name = "t_user_config_value")
public class UserConfigValue extends BaseEntity {
    /**
     * Maps the user_id column that User.userConfigValue also writes through its join column.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;

    @ManyToOne
    @JoinColumn(name = "config_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '配置项'")
    private UserConfigs configs;

    @Column(name = "value", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '配置值'")
    private String value;

    /**
     * The column comment calls this the config item, stored next to value, and configRemark its
     * description. Both are free text of up to 255 characters.
     */
    @Column(name = "config_value", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '配置项(v1.3)'")
    private String configValue;

    @Column(name = "config_remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '配置项描述(v1.3)'")
    private String configRemark;
}
