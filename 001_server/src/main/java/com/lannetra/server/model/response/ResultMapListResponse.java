/*
 * Generic result carrying a list of Entity rows and a map from a Long organization number to its
 * name.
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
 * 列表返回对象，附组织编号到名称的映射
 *
 * @param <Entity>
 */
@ApiModel(value = "ResultMapListResponse", description = "返回对象")
@Getter
@Setter
public class ResultMapListResponse<Entity> extends ResultResponse {

    @ApiModelProperty("数据列表")
    private List<Entity> list = new ArrayList<>();

    /**
     * No initializer, so orgs is null until set, while list starts empty.
     */
    @ApiModelProperty("组织编号与名称")
    private Map<Long, String> orgs;
}
