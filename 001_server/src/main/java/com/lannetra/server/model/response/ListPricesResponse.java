/*
 * Holds one row of a price listing as a plain bean: each field is set through its setter after the
 * empty constructor and read back through its getter, with no checks or conversion in between.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ListPricesResponse", description = "价格列表返回对象")
public class ListPricesResponse {

    @ApiModelProperty("编号")
    private Long id;

    /**
     * Documented codes are 1 for GPU and 0 for non-GPU.
     */
    @ApiModelProperty("类型　1GPU,0非GPU")
    private Integer type;

    @ApiModelProperty("价格名称")
    private String name;

    @ApiModelProperty("价格")
    private Double money;

    @ApiModelProperty("单位")
    private String unit;

    @ApiModelProperty("唯一标识")
    private String guid;

    /**
     * Documented as true when the price can be deleted and false when it cannot; null is also
     * possible since the type is Boolean, and the setter receives the value under the name
     * deleteStatus.
     */
    @ApiModelProperty("true表示可以删除，false表示不能删除")
    private Boolean isdel;

    public Long getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Double getMoney() {
        return money;
    }

    public String getUnit() {
        return unit;
    }

    public String getGuid() {
        return guid;
    }

    public Boolean getIsdel() {
        return isdel;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setIsdel(Boolean deleteStatus) {
        this.isdel = deleteStatus;
    }

    public ListPricesResponse() {
    }
}
