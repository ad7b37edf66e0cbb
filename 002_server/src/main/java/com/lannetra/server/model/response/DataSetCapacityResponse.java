/*
 * Tells the client how much storage a dataset can still be given, the storage unit price, and at
 * which level that limit applies.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("存储可分配容量")
public class DataSetCapacityResponse extends ResultResponse {

    @ApiModelProperty("数据集可分配容量")
    private Long capacity;

    @ApiModelProperty("存储单价")
    private Double price;

    @ApiModelProperty("系统/组织/部门/成员")
    private String type;

    public Long getCapacity() {
        return capacity;
    }

    public Double getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setType(String type) {
        this.type = type;
    }
}
