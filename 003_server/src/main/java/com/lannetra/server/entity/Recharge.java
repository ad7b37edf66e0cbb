/*
 * Maps one top-up record in t_recharges: a trade number, an amount, a type code, a status code and
 * a remark. Each record links to the User and the Organization it belongs to through foreign keys.
 * All fields are simple getter and setter state with no checks. So rules such as which status or
 * type codes are allowed live only in the column comments, not in Java.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "Recharge")
@Table(appliesTo = "t_recharges",comment = "充值信息表")
@javax.persistence.Table(name = "t_recharges")
public class Recharge extends BaseEntity {
    @Column(name = "guid", columnDefinition = "varchar(36) DEFAULT NULL")
    private String guid;
    @Column(name = "trade_no", columnDefinition = "varchar(20) DEFAULT NULL COMMENT '充值流水号'")
    private String tradeNo;
    /**
     * Kept as a nullable Integer, not an enum, so any number can be stored. Only the DDL comment
     * gives 0 and 1 their meaning.
     */
    @Column(name = "type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '充值类型 0系统充值，1用户充值'")
    private Integer type;
    /**
     * The database keeps six decimal places for the amount. The Java side is a nullable Double, so
     * a missing amount arrives as null, not 0.
     */
    @Column(name = "money", columnDefinition = "double(20,6) DEFAULT NULL")
    private Double money;
    /**
     * Status is also a nullable Integer, so an unset status is null rather than any of the three
     * listed codes.
     */
    @Column(name = "status", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '充值状态 0充值中，1充值成功，2充值失败'")
    private Integer status;
    @Column(name = "remark", columnDefinition = "varchar(2000) DEFAULT NULL COMMENT '备注'")
    private String remark;
    /**
     * Owning side of the link: user_id stores the User's id. Under JPA defaults a ManyToOne is
     * fetched eagerly with the recharge.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '用户'")
    private User user;
    
    /**
     * org_id references Organization.id in the same way, and a recharge may carry a user, an
     * organization, both or neither.
     */
    @ManyToOne
    @JoinColumn(name = "org_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '组织'")
    private Organization organization;

    public String getGuid() {
        return guid;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public Integer getType() {
        return type;
    }

    public Double getMoney() {
        return money;
    }

    public Integer getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public User getUser() {
        return user;
    }

	public Organization getOrganization() {
		return organization;
	}

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUser(User user) {
        this.user = user;
    }

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

}
