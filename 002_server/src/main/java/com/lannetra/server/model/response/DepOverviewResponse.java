/*
 * Returns the team overview as a ResultResponse holding two lists: quota rows as
 * DepOverviewQuotasModel and allocation rows as DepOverviewAllocationModel. Both lists are stored
 * and returned by reference and stay null until set, and a reader must tell null apart from an
 * empty list.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("团队概览")
public class DepOverviewResponse extends ResultResponse {
    @ApiModelProperty("配额")
    private List<DepOverviewQuotasModel> quotas;

    @ApiModelProperty("分配")
    private List<DepOverviewAllocationModel> allocations;

    public List<DepOverviewQuotasModel> getQuotas() {
        return quotas;
    }

    public List<DepOverviewAllocationModel> getAllocations() {
        return allocations;
    }

    public void setQuotas(List<DepOverviewQuotasModel> quotas) {
        this.quotas = quotas;
    }

    public void setAllocations(List<DepOverviewAllocationModel> allocations) {
        this.allocations = allocations;
    }
}
