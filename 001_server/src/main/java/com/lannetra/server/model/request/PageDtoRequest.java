/*
 * A serializable paging parameter pair, page size and page number, shared by list queries.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

//通用分页参数
public class PageDtoRequest implements Serializable {

    /**
     * Fixed at 1 so serialized copies stay compatible as long as the fields keep their meaning.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "页码大小",required = false)
    private int pagesize = 10;

    @ApiModelProperty(value = "页码",required = true)
    private int currentPage;

    public int getPagesize() {
        return pagesize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
