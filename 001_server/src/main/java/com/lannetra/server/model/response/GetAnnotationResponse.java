/*
 * Flat detail view of a data annotation task. It joins the task's own fields with its owning
 * organisation, team, user, price package and nodes, so the caller can show everything from one
 * object.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@ApiModel(value = "GetAnnotationResponse", description = "数据标注详情")
@Data
public class GetAnnotationResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("编号")
    private String guid;

    /**
     * Numeric status code; statusValue below holds its display text, and the two are set
     * separately.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态")
    private String statusValue;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("更新时间")
    private Date updated;

    @ApiModelProperty("标注账号")
    private String account;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("组织id")
    private Long orgId;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("团队名称")
    private String depName;

    @ApiModelProperty("团队编号")
    private String depGuid;

    @ApiModelProperty("存储路径")
    private String storagePath;

    @ApiModelProperty("访问地址")
    private String url;

    /**
     * Price is a String here, unlike the Double cost in the service detail.
     */
    @ApiModelProperty("价格")
    private String price;

    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    /**
     * Slice count of the package; both the package fields and this count describe the resources
     * that were allocated.
     */
    @ApiModelProperty("切分数")
    private Integer packSlice;

    /**
     * Each node is a string-keyed map of string values; the keys are not fixed by this class.
     */
    @ApiModelProperty("节点列表")
    private List<Map<String, String>> engineList;
}
