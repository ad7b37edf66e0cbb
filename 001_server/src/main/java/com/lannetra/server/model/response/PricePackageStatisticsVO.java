/*
 * Holds one row of package-usage statistics: a package's name and resource configuration, how many
 * are in use out of a total, a ready-made percentage string and the package kind.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModelProperty;

public class PricePackageStatisticsVO {

    @ApiModelProperty(value = "套餐名称")
    private String name;
    @ApiModelProperty(value = "资源配置")
    private String config;
    /**
     * quantity and totalQuantity are separate boxed Integers, and percent is a String filled in by
     * whoever builds the row; no method here computes one from the others.
     */
    @ApiModelProperty(value = "数量")
    private Integer quantity;
    @ApiModelProperty(value = "总数")
    private Integer totalQuantity;
    @ApiModelProperty(value = "百分比")
    private String percent;
    /**
     * Package kind as documented: 0 means vGPU, 1 means exclusive, and any other positive integer
     * gives the number of shared environments.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Integer getTotalQuantity() {
        return totalQuantity;
    }

    public String getPercent() {
        return percent;
    }

    public Integer getPackSlice() {
        return packSlice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setTotalQuantity(Integer totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }
}
