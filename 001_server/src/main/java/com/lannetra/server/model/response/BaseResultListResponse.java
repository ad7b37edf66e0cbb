/*
 * Generic list payload built on ResultResponse. It adds a typed list of entities and an optional
 * string map of extra values for the caller.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 列表返回对象
 *
 * @param <Entity>
 */
@ApiModel(value = "BaseResultListResponse", description = "返回对象")
@Getter
@Setter
public class BaseResultListResponse<Entity> extends ResultResponse {

    @ApiModelProperty("数据列表")
    private List<Entity> list = new ArrayList<>();

    @ApiModelProperty("附加信息")
    private Map<String, String> extra;
}
