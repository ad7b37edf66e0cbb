/*
 * A request bean for saving one price entry: its id, unique guid, name, resource type and unit
 * price.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PricesRequest",description = "价格保存基础请求对象")
public class PricesRequest {

    @ApiModelProperty(value = "编号",required = true)
    private Long id;

    @ApiModelProperty(value = "唯一标号",required = true)
    private String guid;

    @ApiModelProperty(value = "定价名称",required = true)
    private String name;

    /**
     * Type codes: 1 is GPU, 2 is CPU, 3 is memory and 4 is storage; other values are not rejected
     * here.
     */
    @ApiModelProperty(value = "类型 1GPU,2 cpu,3memory,4storage",required = true)
    private Integer type;

    /**
     * Stored as a Double, so amounts such as 0.1 are not exact in binary and sums can drift.
     */
    @ApiModelProperty(value = "单价",required = true)
    private Double money;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public Double getMoney() {
        return money;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setMoney(Double money) {
        this.money = money;
    }
}
