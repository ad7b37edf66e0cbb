/*
 * Represents one audit log entry in a list response: who acted, what was done, how long it took,
 * its category, type, result and time. Index, type and result are integer codes, each followed by
 * a Chinese label string. The detail fields keep the full content plus before and after snapshots.
 * Lombok supplies only getters and setters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@ApiModel(value = "ListMgrOperationLogResponse",
    description = "安全审计列表返回对象")
@Getter
@Setter
public class ListMgrOperationLogResponse {

    @ApiModelProperty("编号")
    private Long id;

    //操作者
    @ApiModelProperty("操作者")
    private String operator;

    //操作内容描述
    @ApiModelProperty("操作内容")
    private String content;

    //耗时时间
    @ApiModelProperty("耗时")
    private Long duration;

    /**
     * Named index but described as the owning directory. Its accessors are getIndex and setIndex.
     */
    @ApiModelProperty("所属目录")
    private Integer index;

    @ApiModelProperty("所属目录(中文)")
    private String indexZh_cn;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("类型(中文)")
    private String typeZh_cn;

    @ApiModelProperty("结果")
    private Integer res;

    @ApiModelProperty("结果(中文)")
    private String resZh_cn;

    @ApiModelProperty("操作时间")
    private Date createdAt;

    @ApiModelProperty("操作内容详情")
    private String contentDetails;

    /**
     * Paired with contentDetailsAfter. Both are plain strings, and no format is fixed here.
     */
    @ApiModelProperty("操作之前内容详情")
    private String contentDetailsBefore;

    @ApiModelProperty("操作之后内容详情")
    private String contentDetailsAfter;

}
