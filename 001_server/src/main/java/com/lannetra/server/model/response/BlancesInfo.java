/*
 * Holds one balance record: an id, a total amount, a cost, a remaining balance and the time of the
 * cost.
 */
package com.lannetra.server.model.response;

import java.util.Date;

public class BlancesInfo {
    private Long id;
    /**
     * Amounts are stored as Double, so sums and differences of them carry binary floating-point
     * rounding, e.g. 0.1 + 0.2 gives 0.30000000000000004.
     */
    private Double total_money;
    private Double cost;
    private Double blances;
    private Date cost_at;

    public Long getId() {
        return id;
    }

    public Double getTotal_money() {
        return total_money;
    }

    public Double getCost() {
        return cost;
    }

    public Double getBlances() {
        return blances;
    }

    public Date getCost_at() {
        return cost_at;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTotal_money(Double total_money) {
        this.total_money = total_money;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setBlances(Double blances) {
        this.blances = blances;
    }

    public void setCost_at(Date cost_at) {
        this.cost_at = cost_at;
    }
}
