/*
 * Filters the project list by search text and visibility type.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 项目列表请求参数
*/
@ApiModel("项目列表请求参数")
public class SearchProjectRequest {

    @ApiModelProperty("搜索内容")
    private String search;

    /**
     * An Integer, so null can be told apart from 0. No constraint limits it to the listed values.
     */
    @ApiModelProperty("类型(null全部，0表示公开,1表示私有)")
    private Integer type;

    public String getSearch() {
        return search;
    }

    public Integer getType() {
        return type;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
