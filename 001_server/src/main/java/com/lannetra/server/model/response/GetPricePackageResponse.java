/*
 * Carries one price package to API clients as a plain data holder: hardware sizing (GPU count and
 * id, CPU cores, memory in GB), list, monthly and yearly prices with their discounts, review mode,
 * ordering, sharing count and organisation scope. Each field has one getter and one setter that
 * read or write it directly, with no checks, defaults or derived values. Whatever code fills the
 * object therefore decides every value. The Swagger annotations only describe the fields in
 * generated API docs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "GetPricePackageResponse", description = "套餐信息返回对象")
public class GetPricePackageResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "套餐名称")
    private String name;

    /**
     * GPU count, CPU cores and memory are Double, so fractional sizes such as 0.5 GPU fit. All
     * three are boxed and stay null when never set.
     */
    @ApiModelProperty(value = "gpu块数")
    private Double gpuNum;

    @ApiModelProperty(value = "gpuid")
    private Long gpuId;

    @ApiModelProperty(value = "gpu名称")
    private String gpuName;

    @ApiModelProperty(value = "cpu核数")
    private Double cpu;

    @ApiModelProperty(value = "内存大小(单位G)")
    private Double memory;

    @ApiModelProperty(value = "套餐价格")
    private Double price;

    /**
     * Discounts are kept as text while the matching prices are Double. Nothing here parses a
     * discount or computes monthPrice or yearPrice from price, so the two agree only if the caller
     * sets both consistently.
     */
    @ApiModelProperty(value = "包月折扣")
    private String monthDiscount;

    @ApiModelProperty(value = "包月价格")
    private Double monthPrice;

    @ApiModelProperty(value = "包年折扣")
    private String yearDiscount;

    @ApiModelProperty(value = "包年价格")
    private Double yearPrice;

    /**
     * Only 0 and 1 are described for autoCheck, but the setter accepts any Integer, including
     * null.
     */
    @ApiModelProperty(value = "是否自动审核 0手动,1自动")
    private Integer autoCheck;

    @ApiModelProperty(value = "排序")
    private Integer orders;

    @ApiModelProperty(value = "共享数")
    private Integer slice;

    @ApiModelProperty(value = "开发环境套餐同步(1表示同步)", required = false)
    private Integer syncResource;

    /**
     * The list passed to setOrgIds is stored by reference, and getOrgIds hands back that same
     * list. Changes made through either side therefore show in this response.
     */
    @ApiModelProperty(value = "开发环境套餐同步(1表示同步)", required = false)
    private List<Long> orgIds;
    @ApiModelProperty(value = "套餐是否为全部组织")
    private Boolean isAllOrg;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getGpuNum() {
        return gpuNum;
    }

    public Long getGpuId() {
        return gpuId;
    }

    public String getGpuName() {
        return gpuName;
    }

    public Double getCpu() {
        return cpu;
    }

    public Double getMemory() {
        return memory;
    }

    public Double getPrice() {
        return price;
    }

    public String getMonthDiscount() {
        return monthDiscount;
    }

    public Double getMonthPrice() {
        return monthPrice;
    }

    public String getYearDiscount() {
        return yearDiscount;
    }

    public Double getYearPrice() {
        return yearPrice;
    }


    public Integer getAutoCheck() {
        return autoCheck;
    }

    public Integer getOrders() {
        return orders;
    }

    public Integer getSlice() {
        return slice;
    }

    public Integer getSyncResource() {
        return syncResource;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Under JavaBeans naming this getter exposes the property as isAllOrg. Renaming it would
     * rename the property that bean-based tools see.
     */
    public Boolean getIsAllOrg() {
        return isAllOrg;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGpuNum(Double gpuNum) {
        this.gpuNum = gpuNum;
    }

    public void setGpuId(Long gpuId) {
        this.gpuId = gpuId;
    }

    public void setGpuName(String gpuName) {
        this.gpuName = gpuName;
    }

    public void setCpu(Double cpu) {
        this.cpu = cpu;
    }

    public void setMemory(Double memory) {
        this.memory = memory;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setMonthDiscount(String monthDiscount) {
        this.monthDiscount = monthDiscount;
    }

    public void setMonthPrice(Double monthPrice) {
        this.monthPrice = monthPrice;
    }

    public void setYearDiscount(String yearDiscount) {
        this.yearDiscount = yearDiscount;
    }

    public void setYearPrice(Double yearPrice) {
        this.yearPrice = yearPrice;
    }

    public void setAutoCheck(Integer autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setOrders(Integer orders) {
        this.orders = orders;
    }

    public void setSlice(Integer slice) {
        this.slice = slice;
    }

    public void setSyncResource(Integer syncResource) {
        this.syncResource = syncResource;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setIsAllOrg(Boolean isAllOrg) {
        this.isAllOrg = isAllOrg;
    }
}
