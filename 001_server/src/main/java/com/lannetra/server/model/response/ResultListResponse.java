/*
 * Generic paged result extending ResultResponse with a list of Entity rows, page figures, and a
 * fastjson JSONObject of extra statistics.
 */
package com.lannetra.server.model.response;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 分页列表返回对象
 *
 * @param <Entity>
 */
@ApiModel(value = "ResultListResponse", description = "返回对象")
@Getter
@Setter
public class ResultListResponse<Entity> extends ResultResponse {

    @ApiModelProperty("数据列表")
    private List<Entity> list = new ArrayList<>();

    /**
     * size, page, total and totalElements have no defaults, so each is null until the producer
     * fills it. None of them is derived from list.
     */
    @ApiModelProperty("总页数")
    private Long size;

    @ApiModelProperty("当前页码")
    private Integer page;

    @ApiModelProperty("分页总记录数")
    private Long total;

    @ApiModelProperty("总记录数")
    private Long totalElements;

    /**
     * A fastjson JSONObject, so the statistics keys are free-form and not checked here.
     */
    @ApiModelProperty("统计信息")
    private JSONObject jsonObject;
}
