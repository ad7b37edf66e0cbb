/*
 * Serializable page of results holding the page's items, the total row count and the number of
 * pages; it does not carry the page number.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 分页返回对象
 */
@Data
public class PageVo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "当前页数据")
    private List<T> list;

    @ApiModelProperty(value = "总条数")
    private long total;

    @ApiModelProperty(value = "总页数")
    private int pages;
}
