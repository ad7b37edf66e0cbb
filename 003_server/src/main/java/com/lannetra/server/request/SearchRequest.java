/*
 * Adds a name keyword and a status filter, where 0 is enabled and 1 disabled, to the inherited
 * page number and size.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 列表查询请求参数
 */
@Data
@ApiModel("列表查询请求参数")
public class SearchRequest extends PageParamRequest {

    @ApiModelProperty("搜索关键词(名称)")
    private String search;

    @ApiModelProperty("状态 0:启用 1:禁用")
    private Integer status;
}
