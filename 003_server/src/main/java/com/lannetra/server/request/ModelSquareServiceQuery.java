package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 模型广场查询请求参数
 */
@Data
@ApiModel("模型服务列表查询参数")
public class ModelSquareServiceQuery extends PageParamRequest {

    /**
     * 状态搜索 0:启用 1:禁用 2:异常
     */
    @ApiModelProperty("状态搜索 0:启用 1:禁用 2:异常")
    private Integer status;


    /**
     * 模型名称搜索
     */
    @ApiModelProperty("搜索模型名称")
    private String modelName;

    /**
     * 关键词搜索
     */
    @ApiModelProperty("搜索关键词(搜索模型名称)")
    private String search;


    /**
     * 模型参数大小开始值
     */
    @ApiModelProperty("模型参数大小开始值")
    private Integer paramBegin;

    /**
     * 模型参数大小结束值
     */
    @ApiModelProperty("模型参数大小结束值")
    private Integer paramEnd;

    /**
     * 标签ID列表
     */
    @ApiModelProperty("标签ID列表")
    private List<String> labelIds;

}
