/*
 * One row of the storage list. It holds ownership, status and billing, capacity usage and
 * allocatability, shares and the file manager URL.
 */
package com.lannetra.server.model.response;

import net.sf.json.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "GetStorageResponse", description = "存储列表")
@Data
public class GetStorageResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("类型")
    private Integer type;

    /**
     * Each of status, free and type is an integer code; the text fields statusZh_cn and freeZh_cn
     * come beside the first two.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusZh_cn;

    @ApiModelProperty("是否免费")
    private Integer free;

    @ApiModelProperty("是否免费")
    private String freeZh_cn;

    @ApiModelProperty("密码")
    private String pwd;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("所有者")
    private String orgUser;

    @ApiModelProperty("用户名")
    private String username;

    /**
     * True means the storage is mounted and therefore not deletable, despite the field's name.
     */
    @ApiModelProperty("是否已挂载(不可删除)")
    private Boolean isdelete;

    /**
     * Uses net.sf.json's JSONArray, not the fastjson types used elsewhere, so its serialised form
     * depends on how the JSON mapper handles that class.
     */
    @ApiModelProperty("共享部门")
    private JSONArray share;

    @ApiModelProperty("价格")
    private String price;

    /**
     * Used and total are raw Long capacities; usedValue is the formatted text for display.
     */
    @ApiModelProperty("已用容量")
    private Long used;

    @ApiModelProperty("总容量")
    private Long total;

    @ApiModelProperty("容量使用")
    private String usedValue;

    @ApiModelProperty("使用时长")
    private String usedTime;

    @ApiModelProperty("文件管理地址")
    private String webUrl;

    /**
     * Allocatable is a Double capacity; notAllocatableType gives the reason when storage can't be
     * allocated.
     */
    @ApiModelProperty("可分配容量")
    private Double allocatable;

    @ApiModelProperty("不可分配原因")
    private String notAllocatableType;

    @ApiModelProperty("是否绑定资源")
    private Boolean isBindResource;
}
