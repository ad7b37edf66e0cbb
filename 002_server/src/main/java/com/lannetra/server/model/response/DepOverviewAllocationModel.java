/*
 * Gives one allocation row in the team overview for a resource type. It holds a count quota with
 * the count used, and a duration quota with the duration used, with durations in hours per the API
 * labels. DepOverviewResponse holds a list of these.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("团队概览-分配")
public class DepOverviewAllocationModel {
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("个数配额")
    private Integer countQuota;

    @ApiModelProperty("已用个数")
    private Integer countUsed;

    /**
     * Durations are Doubles in hours, so 90 minutes is stored as 1.5, while counts are Integers;
     * nothing here checks the used amount against the quota.
     */
    @ApiModelProperty("时长配额(小时)")
    private Double durationQuota;

    @ApiModelProperty("已用时长(小时)")
    private Double durationUsed;

    public Integer getType() {
        return type;
    }

    public Integer getCountQuota() {
        return countQuota;
    }

    public Integer getCountUsed() {
        return countUsed;
    }

    public Double getDurationQuota() {
        return durationQuota;
    }

    public Double getDurationUsed() {
        return durationUsed;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setCountQuota(Integer countQuota) {
        this.countQuota = countQuota;
    }

    public void setCountUsed(Integer countUsed) {
        this.countUsed = countUsed;
    }

    public void setDurationQuota(Double durationQuota) {
        this.durationQuota = durationQuota;
    }

    public void setDurationUsed(Double durationUsed) {
        this.durationUsed = durationUsed;
    }
}
