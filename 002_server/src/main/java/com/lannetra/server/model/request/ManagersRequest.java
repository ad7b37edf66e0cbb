/*
 * Carries paging, filtering and sorting for the member list. Unlike the PageRequest subclasses, it
 * keeps its own page fields and gives most fields defaults in their initializers.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "成员列表请求参数")
public class ManagersRequest {


    /**
     * These defaults apply only when the field is absent from the request. An explicit null passed
     * to the setter overwrites them, so callers may still see null despite the "null defaults to
     * 1" text.
     */
    @ApiModelProperty(value = "当前页数,为null默认1")
    private Integer pageNum = 1;

    @ApiModelProperty(value = "每页条数,为null默认10")
    private Integer pageSize = 10;

    /**
     * -2 means all states, -1 disabled, 1 enabled and 0 pending review. Because -2 is the initial
     * value, an absent state lists every member.
     */
    @ApiModelProperty(value = "状态:-2ALL(默认); 禁用 ：-1 ； 启用 ：1；0：待审核")
    private Integer state = -2;

    /**
     * Has no initializer, so it stays null unless set, even though the property text names 0
     * (descending) as the default.
     */
    @ApiModelProperty(value = "时间排序:0降序（默认）;1升序")
    private Integer timeType;

    /**
     * -1, the initial value, leaves product count unsorted; 0 sorts descending and 1 ascending.
     */
    @ApiModelProperty(value = "产品数排序:-1不排序(默认);0降序;1升序")
    private Integer productType = -1;

    @ApiModelProperty(value = "搜索内容")
    private String search;

    public Integer getPageNum() {
        return pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getState() {
        return state;
    }

    public Integer getTimeType() {
        return timeType;
    }

    public Integer getProductType() {
        return productType;
    }

    public String getSearch() {
        return search;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setTimeType(Integer timeType) {
        this.timeType = timeType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
