/*
 * Records one block-storage expansion: the capacity before and after, when it happened, and
 * whether it succeeded. It is a standalone bean, not a ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("块存储扩容记录")
public class CephExpandModel {

    /**
     * No unit is stored with these sizes; the growth is after minus before, so going from 10 to 30
     * gives 20.
     */
    @ApiModelProperty("扩容前")
    private Integer before;
    @ApiModelProperty("扩容后")
    private Integer after;
    @ApiModelProperty("扩容时间")
    private Date when;
    /**
     * Only -1 and 1 are documented, and the setter does not reject other values.
     */
    @ApiModelProperty("扩容状态 -1:扩容失败 1:扩容成功")
    private Integer state;

    public void setBefore(Integer before) {
        this.before = before;
    }

    public void setAfter(Integer after) {
        this.after = after;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getBefore() {
        return before;
    }

    public Integer getAfter() {
        return after;
    }

    public Date getWhen() {
        return when;
    }

    public Integer getState() {
        return state;
    }
}
