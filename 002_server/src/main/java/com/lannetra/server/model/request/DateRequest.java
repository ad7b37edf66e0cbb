/*
 * Request body selecting a team and a day for cost statistics.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("消费统计请求参数")
public class DateRequest {
    /**
     * Boxed, so an omitted value stays null, distinct from -1.
     */
    @ApiModelProperty("团队id,-1为全部")
    private Long depId;

    /**
     * Carries a full timestamp; only its day is implied by the field's label.
     */
    @ApiModelProperty("日期")
    private Date day;

    public Long getDepId() {
        return depId;
    }

    public Date getDay() {
        return day;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setDay(Date day) {
        this.day = day;
    }
}
