/*
 * Carries a log search made of an optional keyword, a start and end time, and paging. Unless set
 * otherwise, paging starts at page 1 with 1000 records per page. scrollId is left null on the
 * first call and then set to the scrollId returned by that first call. The class only stores these
 * values and checks neither the time range nor the paging numbers.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 日志查询请求参数 v3.3新增参数scrollId
 */
@ApiModel(value = "日志查询请求参数", description = "v3.3新增参数scrollId")
public class LogSearchRequest {

    /**
     * 搜索关键字
     */
    @ApiModelProperty("搜索关键字")
    private String keyword;

    /**
     * 日志搜索起始时间
     */
    @ApiModelProperty("日志搜索起始时间")
    private Date start;

    /**
     * 日志搜索终止时间
     */
    @ApiModelProperty("日志搜索终止时间")
    private Date end;

    /**
     * 当前页码：默认第一页 为1
     */
    @ApiModelProperty("当前页码：默认第一页 为1")
    private Integer currentPage = 1;

    /**
     * 每页记录数：默认1000条
     */
    @ApiModelProperty("每页记录数：默认1000条")
    private Integer size = 1000;

    /**
     * 第一次调用接口时不用传，之后需要传第一次调用接口返回的参数scrollId
     */
    @ApiModelProperty("第一次调用接口时不用传，之后需要传第一次调用接口返回的参数scrollId")
    private String scrollId;


    public String getKeyword() {
        return keyword;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * Starts at 1 when the object is constructed. Calling the setter with null replaces the
     * default with null rather than restoring 1.
     */
    public Integer getCurrentPage() {
        return currentPage;
    }

    /**
     * Starts at 1000 records per page. Like currentPage, it holds whatever the setter last gave
     * it, including null or zero.
     */
    public Integer getSize() {
        return size;
    }

    public String getScrollId() {
        return scrollId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setScrollId(String scrollId) {
        this.scrollId = scrollId;
    }
}
