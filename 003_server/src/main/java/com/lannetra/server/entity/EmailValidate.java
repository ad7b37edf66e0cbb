/*
 * Persists one verification code issued to an email address or phone number, tagged with the flow
 * it was issued for. The class only holds the values and does no matching or expiry itself.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Table;

@Entity(name = "EmailValidate")
@Table(appliesTo = "t_email_validate", comment = "邮件验证码信息表")
@javax.persistence.Table(name = "t_email_validate")
public class EmailValidate extends BaseEntity{
    @Column(name = "email", columnDefinition = "varchar(100) DEFAULT NULL")
    private String email;

    @Column(name = "phone", columnDefinition = "varchar(100) DEFAULT NULL")
    private String phone;

    /**
     * Up to 50 characters in the column.
     */
    @Column(name = "validate_code", columnDefinition = "varchar(50) DEFAULT NULL")
    private String validateCode;

    /**
     * Flow codes: 0 registration, 1 password change, 2 profile change (security check), 3 binding
     * a new phone, 4 login confirmation.
     */
    @Column(name = "type", columnDefinition = "int(11) DEFAULT '0' COMMENT '0注册，1修改密码，2信息变更（安全验证），3绑定新手机，4登录确认'")
    private Integer type;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public Integer getType() {
        return type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
