/*
 * Base paging request with a name filter; the list requests above extend it.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("分页请求参数")
public class PageRequest {
    /**
     * The defaults of page 1 and size 10 hold only when the field is never set; the setter stores
     * null as given.
     */
    @ApiModelProperty("当前页数,默认1")
    private Integer page = 1;

    /**
     * No upper or lower bound here, so zero or negative sizes pass through.
     */
    @ApiModelProperty("每页条数,默认10")
    private Integer size = 10;

    /**
     * Optional; null when omitted.
     */
    @ApiModelProperty("搜索名称")
    private String name;

    public Integer getPage() {
        return page;
    }

    public Integer getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }
}
