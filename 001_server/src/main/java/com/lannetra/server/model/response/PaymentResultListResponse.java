/*
 * Wraps one page of payment records of any element type with paging figures and a spending total,
 * on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回对象
 *
 * @param <Entity>
 */
@ApiModel(value = "PaymentResultListResponse", description = "返回对象")
public class PaymentResultListResponse<Entity> extends ResultResponse {
    private static final long serialVersionUID = 7243348462340540834L;

    /**
     * 数据列表
     */
    private List<Entity> list = new ArrayList<>();


    /**
     * Documented as the total number of pages despite its name; page is the current page number
     * and total the overall record count.
     */
    @ApiModelProperty(value = "总页数")
    private Long size;

    @ApiModelProperty(value = "当前页码")
    private Integer page;

    @ApiModelProperty(value = "总记录数")
    private Long total;

    /**
     * The spending total is held as a String, so any number formatting or rounding is done by
     * whoever calls setMoney.
     */
    @ApiModelProperty(value = "消费总计")
    private String money;

    public List<Entity> getList() {
        return list;
    }

    public Long getSize() {
        return size;
    }

    public Integer getPage() {
        return page;
    }

    public Long getTotal() {
        return total;
    }

    public String getMoney() {
        return money;
    }

    /**
     * Replaces the default empty list by reference; passing null makes getList return null, while
     * never calling it leaves an empty list.
     */
    public void setList(List<Entity> list) {
        this.list = list;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setMoney(String money) {
        this.money = money;
    }
}
