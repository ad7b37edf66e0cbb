/*
 * Filters department members by department id, free-text search and role level.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 查询部门成员请求参数
*/
@ApiModel("查询部门成员请求参数")
public class SearchDepRequest {
    /**
     * None of the three fields has a constraint, so any of them may be null. How a null filter is
     * read is left to the code that uses this request.
     */
    @ApiModelProperty("部门id")
    private Long id;
    @ApiModelProperty("搜索内容")
    private String search;
    @ApiModelProperty("角色：1超级管理员；2管理员；3成员")
    private Integer level;

    public Long getId() {
        return id;
    }

    public String getSearch() {
        return search;
    }

    public Integer getLevel() {
        return level;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
