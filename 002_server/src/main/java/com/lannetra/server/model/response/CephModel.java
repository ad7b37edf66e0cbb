/*
 * Describes one block storage volume for display: id, name, mount path, unit price, a usage text,
 * a cost and the list of its expansion records.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("块存储")
public class CephModel {
    @ApiModelProperty("块存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("挂载路径")
    private String path;

    /**
     * price and cost are separate Double values; this class does not derive cost from price,
     * capacity or expands.
     */
    @ApiModelProperty("单价")
    private Double price;

    /**
     * capacity is a preformatted String labelled used over total, not a number, so it cannot be
     * summed or compared without parsing.
     */
    @ApiModelProperty("已用/总容量")
    private String capacity;

    @ApiModelProperty("费用")
    private Double cost;

    /**
     * expands is returned as the same list instance that was set, and may be null when no records
     * were supplied.
     */
    @ApiModelProperty("扩容记录")
    private List<CephExpandModel> expands;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Double getPrice() {
        return price;
    }

    public String getCapacity() {
        return capacity;
    }

    public Double getCost() {
        return cost;
    }

    public List<CephExpandModel> getExpands() {
        return expands;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setExpands(List<CephExpandModel> expands) {
        this.expands = expands;
    }
}
