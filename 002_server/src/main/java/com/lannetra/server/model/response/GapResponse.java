package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Wraps a single Double gap value in a ResultResponse, inheriting the base type's members; gap is
 * null until set.
 */
@ApiModel("间隔")
public class GapResponse extends ResultResponse {
    @ApiModelProperty("间隔")
    private Double gap;

    public Double getGap() {
        return gap;
    }

    public void setGap(Double gap) {
        this.gap = gap;
    }
}
