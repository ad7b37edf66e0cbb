/*
 * Describes one region: its status and type codes with their text forms, the platform IP, and a
 * list of per-region config entries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@ApiModel(value = "ListDomainResponse", description = "区域列表")
@Data
public class ListDomainResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    /**
     * Per its label, 0 means public and 1 closed; typeZh_cn carries the matching text.
     */
    @ApiModelProperty("0公开 1关闭")
    private Integer type;

    @ApiModelProperty("类型")
    private String typeZh_cn;

    @ApiModelProperty("平台IP")
    private String platformIp;

    /**
     * Starts empty rather than null, so a region with no configs reads as an empty list unless a
     * setter replaces it.
     */
    @ApiModelProperty("区域配置信息")
    private List<BaseDomainResponse> configs = new ArrayList<>();
}
