/*
 * Gives one quota row in the team overview: a type code, an item label, and the quota, used and
 * remaining amounts. DepOverviewResponse holds a list of these.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("团队概览-配额")
public class DepOverviewQuotasModel {
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("配额项")
    private String item;

    @ApiModelProperty("配额")
    private Integer quotas;

    @ApiModelProperty("已使用")
    private Integer used;

    /**
     * remain is stored, not computed, and nothing here keeps it equal to quotas minus used. For
     * example, a quota of 10 with 4 used shows remain 6 only if the filling code sets 6.
     */
    @ApiModelProperty("剩余")
    private Integer remain;

    public Integer getType() {
        return type;
    }

    public String getItem() {
        return item;
    }

    public Integer getQuotas() {
        return quotas;
    }

    public Integer getUsed() {
        return used;
    }

    public Integer getRemain() {
        return remain;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setQuotas(Integer quotas) {
        this.quotas = quotas;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }

    public void setRemain(Integer remain) {
        this.remain = remain;
    }
}
