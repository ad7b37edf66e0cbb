/*
 * Holds three counts for one business area: items running or normal, items in error, and all
 * others.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

public class BusinessDataVO {
    /**
     * All counts are Integer and start null, so a count that was never set is null rather than 0
     * and must be checked before arithmetic or auto-unboxing.
     */
    @ApiModelProperty("运行中/正常")
    private Integer normalCount;
    @ApiModelProperty("异常")
    private Integer errorCount;
    @ApiModelProperty("其他")
    private Integer otherCount;

    public BusinessDataVO(){}

    public Integer getNormalCount() {
        return normalCount;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public Integer getOtherCount() {
        return otherCount;
    }

    public void setNormalCount(Integer normalCount) {
        this.normalCount = normalCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    public void setOtherCount(Integer otherCount) {
        this.otherCount = otherCount;
    }
}
