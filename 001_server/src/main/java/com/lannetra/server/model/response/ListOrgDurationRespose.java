/*
 * Wraps usage-duration rows as a list of string-keyed maps. Each row's keys and value types are
 * set by the producer, not by this class.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ListOrgDurationRespose", description = "使用时长列表")
@Getter
@Setter
public class ListOrgDurationRespose extends ResultResponse {
    @ApiModelProperty("使用时长")
    private List<Map<String, Object>> res;
}
