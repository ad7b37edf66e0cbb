/*
 * Describes one model-serving service row. It covers identity, resource package and price,
 * organization, error text, and the free flag and status with their text forms. It also holds
 * instance count, creator, run time, service addresses, call share and remaining time.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

@ApiModel(value = "ListServiceResponse", description = "模型服务列表")
@Data
public class ListServiceResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    @ApiModelProperty("切分数")
    private Integer packSlice;

    @ApiModelProperty("价格")
    private String price;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("错误信息")
    private String errorMessage;

    @ApiModelProperty("是否免费")
    private Integer free;

    /**
     * freeZh_cn and statusZh_cn hold the text forms of the integer free and status codes, under
     * the same labels.
     */
    @ApiModelProperty("是否免费")
    private String freeZh_cn;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    @ApiModelProperty("实例数")
    private Integer instance;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;

    /**
     * duration, callState and restTime are preformatted strings, so any arithmetic on them needs
     * parsing first.
     */
    @ApiModelProperty("运行时长")
    private String duration;

    /**
     * Unlike the list fields that start empty elsewhere in this package, address has no
     * initializer and stays null until set.
     */
    @ApiModelProperty("服务地址")
    private List<String> address;

    @ApiModelProperty("调用比例")
    private String callState;

    @ApiModelProperty("剩余时间")
    private String restTime;
}
