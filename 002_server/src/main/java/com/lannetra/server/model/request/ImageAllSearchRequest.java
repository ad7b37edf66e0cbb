/*
 * Holds the search text and user id for the image management list. Both fields are only documented
 * as required and carry no validation constraint, so either may arrive null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "镜像管理列表请求参数")
public class ImageAllSearchRequest {

    @ApiModelProperty(value = "搜索内容", required = true)
    private String search;

    @ApiModelProperty(value = "用户id", required = true)
    private Long userId;

    public String getSearch() {
        return search;
    }

    public Long getUserId() {
        return userId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
