/*
 * Generic page of results: one page's items plus the total count, page number, page size and page
 * count. Nothing here computes these values or checks them against each other.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 分页响应
 */
@Data
public class PaginatedResponse<T> {

    @ApiModelProperty("当前页数据")
    private List<T> data;

    @ApiModelProperty("总条数")
    private long total;

    @ApiModelProperty("页码")
    private int page;

    @ApiModelProperty("每页条数")
    private int perPage;

    @ApiModelProperty("总页数")
    private int totalPages;
}
