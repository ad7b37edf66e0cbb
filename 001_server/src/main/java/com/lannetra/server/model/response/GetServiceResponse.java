/*
 * Detail of a model serving service. It gathers identity, ownership, runtime state, pricing,
 * instances, access endpoint and call code into one object for display.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@ApiModel(value = "GetServiceResponse", description = "模型服务详情")
@Data
public class GetServiceResponse {
    @ApiModelProperty("服务id")
    private Long serviceId;

    @ApiModelProperty("服务名称")
    private String serviceName;

    @ApiModelProperty("服务编号")
    private String serviceGuid;

    @ApiModelProperty("团队id")
    private Long teamId;

    @ApiModelProperty("团队")
    private String team;

    @ApiModelProperty("团队编号")
    private String teamGuid;

    @ApiModelProperty("组织id")
    private Long orgId;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户编号")
    private String userGuid;

    @ApiModelProperty("用户名")
    private String userName;

    /**
     * Several fields come in pairs: a code (status, free, inputType) and a separate display text
     * (statusZh_cn, freeZh_cn, inputTypeValue). Each field is set on its own.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    @ApiModelProperty("实例数")
    private Integer instance;

    @ApiModelProperty("模型")
    private String model;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("日志容器")
    private String logContainer;

    /**
     * Duration and restTime are preformatted strings, not numbers, so they can't be used in
     * arithmetic.
     */
    @ApiModelProperty("运行时长")
    private String duration;

    @ApiModelProperty("是否免费")
    private Integer free;

    @ApiModelProperty("是否免费")
    private String freeZh_cn;

    /**
     * A Double, unlike the String price in the annotation and storage responses.
     */
    @ApiModelProperty("价格")
    private Double cost;

    @ApiModelProperty("创建时间")
    private Date created;

    /**
     * A list, because a service can expose more than one address; url and host further down hold
     * the access URL and domain separately.
     */
    @ApiModelProperty("服务地址")
    private List<String> address;

    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    @ApiModelProperty("切分数")
    private Integer packSlice;

    @ApiModelProperty("节点列表")
    private List<Map<String, String>> engineList;

    /**
     * Each instance is a map with untyped values, and engineList holds the nodes as string maps;
     * neither has a fixed key set in this class.
     */
    @ApiModelProperty("实例")
    private List<Map<String, Object>> instances;

    @ApiModelProperty("输入类型")
    private Integer inputType;

    @ApiModelProperty("输入类型")
    private String inputTypeValue;

    @ApiModelProperty("调用比例")
    private String callState;

    @ApiModelProperty("剩余时间")
    private String restTime;

    @ApiModelProperty("访问token")
    private String token;

    @ApiModelProperty("访问地址")
    private String url;

    @ApiModelProperty("访问域名")
    private String host;

    /**
     * GPU details as a string-to-string map.
     */
    @ApiModelProperty("GPU信息")
    private Map<String, String> gpuMaps;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("调用代码")
    private String code;
}
