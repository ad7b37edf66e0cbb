/*
 * Carries the filters and sort choice for a duration statistics query: a team id, a type, a region
 * id, a begin/end window and a sort flag. Each is a nullable wrapper, so an omitted value arrives
 * as null rather than zero.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("时长统计请求参数")
public class ReferDurationRequest {
    @ApiModelProperty("团队id")
    private Long depId;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("区域id")
    private Long domain;

    /**
     * Both bounds are Long seconds per the Swagger text, so begin 3600 and end 7200 describe a
     * one-hour window; nothing here checks that begin comes before end.
     */
    @ApiModelProperty("开始时间(秒)")
    private Long begin;

    @ApiModelProperty("结束时间(秒)")
    private Long end;

    @ApiModelProperty("排序0:降序1:升序")
    private Integer sort;

    public Long getDepId() {
        return depId;
    }

    public Integer getType() {
        return type;
    }

    public Long getDomain() {
        return domain;
    }

    public Long getBegin() {
        return begin;
    }

    public Long getEnd() {
        return end;
    }

    public Integer getSort() {
        return sort;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }

    public void setBegin(Long begin) {
        this.begin = begin;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }
}
