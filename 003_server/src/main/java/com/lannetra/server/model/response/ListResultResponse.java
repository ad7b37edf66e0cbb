/*
 * Adds paging to the base code/message response: list holds the returned items, size the total
 * record count and pages the page count.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

public class ListResultResponse<T> extends ResultResponse {
    @Getter
    @Setter
    private Collection<T> list;
    @ApiModelProperty("总记录数")
    @Getter
    @Setter
    private Long size;
    @ApiModelProperty(value = "总页数")
    @Getter
    @Setter
    private Integer pages;
}
