/*
 * Selects the versions of one model by the model's id, together with search text, page number,
 * page size and time ordering.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * @Description 模型版本列表请求参数
*/
@ApiModel("模型版本列表请求参数")
public class SearchModelVersionRequest {

    @NotNull
    @ApiModelProperty(value = "模型管理id", required = true)
    private Long id;

    @ApiModelProperty(value = "搜索内容", required = true)
    private String search;

    @ApiModelProperty("当前页数,为null默认1")
    @Min(1)
    private Integer pageNum;

    /**
     * The initializer yields 10 only when the setter is never called. Calling setPageSize(null)
     * replaces it with null, and no bound stops a size of 0 or a negative size.
     */
    @ApiModelProperty("每页条数,为null默认10")
    private Integer pageSize = 10;

    @ApiModelProperty("时间排序:0降序（默认）;1升序")
    private Integer timeType;

    public Long getId() {
        return id;
    }

    public String getSearch() {
        return search;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTimeType() {
        return timeType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimeType(Integer timeType) {
        this.timeType = timeType;
    }
}
