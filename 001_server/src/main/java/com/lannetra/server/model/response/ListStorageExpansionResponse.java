/*
 * One storage expansion record: the sizes before and after as strings, an integer state with its
 * text form in stateZh_cn, and the creation Date.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListStorageExpansionResponse", description = "存储扩容记录")
@Data
public class ListStorageExpansionResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("扩容前")
    private String before;

    @ApiModelProperty("扩容后")
    private String after;

    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("状态")
    private String stateZh_cn;

    @ApiModelProperty("创建时间")
    private Date createdAt;
}
