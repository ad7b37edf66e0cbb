/*
 * Holds one balance entry of an organization: an amount with a status and a type, eagerly linked
 * to its Organization. The status and type codes come from the column comments, and the amount is
 * a Java Double stored in a fixed-scale column.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "Balance")
@Table(
        appliesTo = "t_balances",
        comment = "组织余额信息表"
)
@javax.persistence.Table(name = "t_balances")
public class Balance extends BaseEntity{

    /**
     * No name is given, so the column name follows the field through the naming strategy; the
     * width is 255 characters.
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;

    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联组织信息表'")
    private Organization organization;

    /**
     * double(20,6) keeps six decimal places, so a value of 1.23456789 is stored and read back as
     * 1.234568.
     */
    @Column(name = "money", columnDefinition = "double(20,6) DEFAULT NULL COMMENT '余额'")
    private Double money;

    /**
     * Status 0 usable, -1 unusable; the type below is 0 system-granted and 1 user top-up.
     */
    @Column(name = "status", columnDefinition = "int(11) DEFAULT NULL COMMENT '余额状态 0可用，-1不可用'")
    private Integer status;

    @Column(name = "type", columnDefinition = "int(11) DEFAULT NULL COMMENT '余额类型 0系统，1用户充值'")
    private Integer type;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '备注'")
    private String remark;

    public String getGuid() {
        return guid;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Double getMoney() {
        return money;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
