/*
 * Counts a team's resources of one type code: how many are in use, the total, how many are
 * abnormal, and how many fall under "other", per the API labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("团队资源统计")
public class DepResourceCountModel {
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("使用中")
    private Integer resourceUsed;

    /**
     * Each count is set on its own. Nothing here makes resourceUsed, unusual and other add up to
     * amount, and nothing rejects negative values.
     */
    @ApiModelProperty("总数")
    private Integer amount;

    @ApiModelProperty("异常")
    private Integer unusual;

    @ApiModelProperty("其他")
    private Integer other;

    public Integer getType() {
        return type;
    }

    public Integer getResourceUsed() {
        return resourceUsed;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getUnusual() {
        return unusual;
    }

    public Integer getOther() {
        return other;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setResourceUsed(Integer resourceUsed) {
        this.resourceUsed = resourceUsed;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setUnusual(Integer unusual) {
        this.unusual = unusual;
    }

    public void setOther(Integer other) {
        this.other = other;
    }
}
