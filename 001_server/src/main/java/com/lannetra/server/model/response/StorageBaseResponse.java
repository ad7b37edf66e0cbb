/*
 * Response model for a storage's base information: owner, organization, team, type, state, price,
 * usage and allocatable capacity. Lombok @Data supplies the accessors and the Swagger annotations
 * label each field.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "StorageBaseResponse", description = "存储基本信息")
@Data
public class StorageBaseResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String userName;

    /**
     * Because these names are snake case, Lombok generates getOrg_id and setOrg_id (and the same
     * for org_guid and org_name), unlike the camelCase accessors of the other fields.
     */
    @ApiModelProperty("组织id")
    private Long org_id;

    @ApiModelProperty("组织编号")
    private String org_guid;

    @ApiModelProperty("组织名称")
    private String org_name;

    @ApiModelProperty("是否免费")
    private Integer free;

    /**
     * This is the text form of free, set separately from the numeric code; nothing in this class
     * keeps the two in step. stateValue relates to state the same way.
     */
    @ApiModelProperty("是否免费")
    private String freeValue;

    @ApiModelProperty("团队id")
    private Long teamId;

    @ApiModelProperty("团队")
    private String team;

    @ApiModelProperty("团队编号")
    private String teamGuid;

    @ApiModelProperty("创建时间")
    private Date createAt;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("状态")
    private String stateValue;

    @ApiModelProperty("单价")
    private String cost;

    @ApiModelProperty("容量使用")
    private String usedValue;

    @ApiModelProperty("使用时长")
    private String usedTime;

    @ApiModelProperty("可分配容量")
    private Double allocatable;

    @ApiModelProperty("不可分配原因")
    private String notAllocatableType;

    /**
     * This is a Boolean wrapper, so it is null until set, and Lombok names its accessors
     * getIsBindResource and setIsBindResource.
     */
    @ApiModelProperty("是否绑定资源")
    private Boolean isBindResource;
}
