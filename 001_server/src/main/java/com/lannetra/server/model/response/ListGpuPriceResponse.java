/*
 * Describes one GPU type's price entry. Flags tell which kinds of nodes exist for it and whether
 * it may be deleted.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListGpuPriceResponse", description = "GPU价格列表")
@Data
public class ListGpuPriceResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("GPU类型")
    private String name;

    @ApiModelProperty("价格")
    private Double price;

    @ApiModelProperty("类型")
    private Integer type;

    /**
     * The three isExist flags start at 0, so a row reports no such nodes until a producer sets
     * them. isDelete has no default and starts null.
     */
    @ApiModelProperty("是否存在共享GPU节点")
    private Integer isExistShareResource = 0;

    @ApiModelProperty("是否存在独占GPU节点")
    private Integer isExistExclusiveResource = 0;

    @ApiModelProperty("是否存在vGPU节点")
    private Integer isExistVgpuResource = 0;

    @ApiModelProperty("是否可删除")
    private Integer isDelete;

    /**
     * Boxed Integer; null when no share slice count has been set.
     */
    @ApiModelProperty("共享切分数")
    private Integer shareSlice;
}
