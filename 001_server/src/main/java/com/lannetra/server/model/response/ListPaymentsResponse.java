/*
 * Holds one entry of a payment (consumption) listing as a mutable bean: a caller creates it with
 * the empty constructor, fills whatever fields it knows through the setters, and readers get them
 * back through the matching getters. No method validates, converts or derives anything, so every
 * field stays null until set and each getter returns exactly the last value stored. Several facts
 * appear in two forms, such as a numeric resource type beside a text label, and the class does
 * nothing to keep such pairs consistent, so each side needs its own setter call.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.entity.PricePackage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * The Swagger model annotations only describe the class and its fields for generated API
 * documentation; they change nothing in how the getters and setters behave at run time.
 */
@ApiModel(value = "ListPaymentsResponse", description = "消费记录按需列表返回对象")
public class ListPaymentsResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("订单编号")
    private  String tradeNo;

    /**
     * The numeric type here and the text label below share one description but are set
     * independently; changing one through its setter leaves the other as it was.
     */
    @ApiModelProperty("产品类型")
    private Integer resourceType;

    @ApiModelProperty("产品类型")
    private String resourceTypeZh_cn;

    @ApiModelProperty("产品名称")
    private String resourceName;

    @ApiModelProperty("产品唯一标识")
    private String resourceGuid;

    /**
     * The amount is kept as a String, so no rounding or arithmetic happens here; whatever
     * formatting the caller applied reaches the reader unchanged.
     */
    @ApiModelProperty("消费金额")
    private String money;

    @ApiModelProperty("扣款时间")
    private Date createdAt;

    /**
     * createdAt is a Date while costTime is free text; the two are not linked, so setting one does
     * not fill the other.
     */
    @ApiModelProperty("消费时间")
    private String costTime;

    @ApiModelProperty("消费类型如(包周-1周)")
    private String costType;

    @ApiModelProperty("组织名")
    private String orgName;

    @ApiModelProperty("组织Guid")
    private String orgGuid;

    @ApiModelProperty("部门名")
    private String departmentsName;

    @ApiModelProperty("部门Guid")
    private String departmentsGuid;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("用户名")
    private String userName;

    /**
     * Holds a reference to a PricePackage entity, not a snapshot of its values, so later changes
     * to that same entity object are visible through getPricePackage.
     */
    @ApiModelProperty("套餐")
    private PricePackage pricePackage;

    @ApiModelProperty("存储大小")
    private String storage;

    /**
     * The list is stored and returned as the same reference; a caller that modifies the list
     * returned by getPath changes this response's content too.
     */
    @ApiModelProperty("路径")
    private List<String> path;

    /**
     * packageName and packageValue carry the same documentation text, yet they are separate fields
     * filled by separate setters.
     */
    @ApiModelProperty("资源详情")
    private String packageName;

    @ApiModelProperty("资源详情")
    private String packageValue;

    @ApiModelProperty("实例数")
    private Integer resourceInstance;

    /**
     * Documented as a count but typed as a String, so any number must already be formatted as text
     * before setSharePackage is called.
     */
    @ApiModelProperty("共享个数")
    private String sharePackage;

    public Long getId() {
        return id;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public String getResourceTypeZh_cn() {
        return resourceTypeZh_cn;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    public String getMoney() {
        return money;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCostTime() {
        return costTime;
    }

    public String getCostType() {
        return costType;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getDepartmentsName() {
        return departmentsName;
    }

    public String getDepartmentsGuid() {
        return departmentsGuid;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public PricePackage getPricePackage() {
        return pricePackage;
    }

    public String getStorage() {
        return storage;
    }

    public List<String> getPath() {
        return path;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public Integer getResourceInstance() {
        return resourceInstance;
    }

    public String getSharePackage() {
        return sharePackage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceTypeZh_cn(String resourceTypeZh_cn) {
        this.resourceTypeZh_cn = resourceTypeZh_cn;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public void setCostType(String costType) {
        this.costType = costType;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setDepartmentsName(String departmentsName) {
        this.departmentsName = departmentsName;
    }

    public void setDepartmentsGuid(String departmentsGuid) {
        this.departmentsGuid = departmentsGuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPricePackage(PricePackage pricePackage) {
        this.pricePackage = pricePackage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setResourceInstance(Integer resourceInstance) {
        this.resourceInstance = resourceInstance;
    }

    public void setSharePackage(String sharePackage) {
        this.sharePackage = sharePackage;
    }

    /**
     * The constructor sets nothing, so every field starts as null, including the wrapped numbers
     * resourceType and resourceInstance, which read as null rather than 0 until set.
     */
    public ListPaymentsResponse() {
    }
}
