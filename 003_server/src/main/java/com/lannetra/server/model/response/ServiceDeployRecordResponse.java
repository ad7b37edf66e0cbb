package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A model service deployment record. The management server uses it as one history entry, the
 * portal server as the whole answer with the history list; each puts its own package and history
 * model in, so pack and history are untyped here.
 */
@ApiModel(value = "ServiceDeployRecordResponse", description = "模型服务部署记录")
@Getter
@Setter
public class ServiceDeployRecordResponse extends ResultResponse {
    @ApiModelProperty("模型编号")
    private Long modelId;

    @ApiModelProperty("模型名称")
    private String modelName;

    @ApiModelProperty("模型版本编号")
    private Long modelVersionId;

    @ApiModelProperty("模型版本")
    private String modelVersion;

    @ApiModelProperty("实例数")
    private Integer instance;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("部署时间")
    private Date createAt;

    /**
     * Untyped, so each server can put its own package model here. Clients receive whatever shape
     * that model serializes to.
     */
    @ApiModelProperty("套餐")
    private Object pack;

    /**
     * The element type depends on which server fills the list, so readers must not assume one
     * model.
     */
    @ApiModelProperty("部署历史")
    private List<?> history;
}
