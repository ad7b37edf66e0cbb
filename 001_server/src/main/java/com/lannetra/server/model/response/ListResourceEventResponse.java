/*
 * One event about a resource: name, namespace, type, reason, message, and the last time it
 * occurred, as a string.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListResourceEventResponse", description = "资源事件")
@Data
public class ListResourceEventResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("命名空间")
    private String namespace;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("原因")
    private String reason;

    @ApiModelProperty("信息")
    private String message;

    /**
     * The field is spelled lastTccurrenceTime, so its accessors are getLastTccurrenceTime and
     * setLastTccurrenceTime.
     */
    @ApiModelProperty("最近发生时间")
    private String lastTccurrenceTime;
}
