/*
 * Holds one balance record: an id, a total amount, a cost, a remaining balance and the time of the
 * cost, each behind a plain getter and setter. The balance is stored as given and is never
 * computed from the total and the cost here.
 */
package com.lannetra.server.model;

import java.util.Date;

public class BalanceInfo {
    private Long id;
    private Double total_money;
    private Double cost;
    private Double blances;
    private Date cost_at;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getTotal_money() {
        return total_money;
    }

    public void setTotal_money(Double total_money) {
        this.total_money = total_money;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Double getBlances() {
        return blances;
    }

    public void setBlances(Double blances) {
        this.blances = blances;
    }

    public Date getCost_at() {
        return cost_at;
    }

    public void setCost_at(Date cost_at) {
        this.cost_at = cost_at;
    }
}
