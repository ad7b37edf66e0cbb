/*
 * Reports a total and a used duration as two nullable Doubles on top of ResultResponse. No
 * remaining amount is computed here; a reader derives it, for example total 10.0 and used 2.5
 * leave 7.5.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("时长")
public class ResourceTimeResponse extends ResultResponse {
    @ApiModelProperty("总时长")
    private Double totalTimes;

    @ApiModelProperty("已用时长")
    private Double usedTimes;

    public Double getTotalTimes() {
        return totalTimes;
    }

    public Double getUsedTimes() {
        return usedTimes;
    }

    public void setTotalTimes(Double totalTimes) {
        this.totalTimes = totalTimes;
    }

    public void setUsedTimes(Double usedTimes) {
        this.usedTimes = usedTimes;
    }
}
