/*
 * Holds one row of a price package listing as a mutable bean with no logic of its own. Several
 * attributes come as a numeric code plus a text value (type, status, review status), and the base,
 * monthly and yearly prices are carried as text. The organisations a package is assigned to travel
 * as a map from id to name together with a flag for assignment to all organisations, and the class
 * does not check that the two agree.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Map;

@ApiModel(value = "ListPricePackageResponse", description = "套餐列表返回对象")
public class ListPricePackageResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("唯一标号")
    private String guid;

    @ApiModelProperty("套餐名称")
    private String name;

    /**
     * Documented codes are 1 for heterogeneous and 2 for x86; typeValue is the localized text and
     * must be set separately.
     */
    @ApiModelProperty("1表示异构,2表示x86")
    private Integer type;

    @ApiModelProperty("套餐类型国际化")
    private String typeValue;

    @ApiModelProperty("资源配置")
    private String config;

    /**
     * All three prices are Strings, so no currency rounding or parsing happens in this class.
     */
    @ApiModelProperty("价格")
    private String price;

    @ApiModelProperty("月价格")
    private String monthprice;

    @ApiModelProperty("年价格")
    private String yearprice;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态值")
    private String statusValue;

    /**
     * check is an ordinary identifier in Java, so getCheck and setCheck behave like any other
     * accessor pair; checkValue holds its text form.
     */
    @ApiModelProperty("审核状态")
    private Integer check;

    @ApiModelProperty("审核状态值")
    private String checkValue;

    /**
     * Documented as the number of shared environments but held as a String, while packSlice below
     * carries a similar count as an Integer; nothing keeps the two equal.
     */
    @ApiModelProperty("共用环境个数")
    private String sharePackage;

    @ApiModelProperty("绑定套餐的资源个数")
    private Integer countResource;

    /**
     * Documented meaning: 0 is vgpu, 1 is exclusive, and any other positive integer is the number
     * of environments sharing the package, so a value of 3 means three shared environments.
     */
    @ApiModelProperty("套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * Keys are organisation ids and values their names; the map is stored and returned by
     * reference, so changes made through getOrgs alter this response.
     */
    @ApiModelProperty("分配的组织信息")
    private Map<Long, String> orgs;

    /**
     * As a Boolean wrapper it can be null as well as true or false, so readers must treat null
     * separately from false.
     */
    @ApiModelProperty("套餐是否为全部组织")
    private Boolean isAllOrg;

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

    public String getTypeValue() {
        return typeValue;
    }

    public String getConfig() {
        return config;
    }

    public String getPrice() {
        return price;
    }

    public String getMonthprice() {
        return monthprice;
    }

    public String getYearprice() {
        return yearprice;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Integer getCheck() {
        return check;
    }

    public String getCheckValue() {
        return checkValue;
    }

    public String getSharePackage() {
        return sharePackage;
    }

    public Integer getCountResource() {
        return countResource;
    }

    public Integer getPackSlice() {
        return packSlice;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Map<Long, String> getOrgs() {
        return orgs;
    }

    public Boolean getIsAllOrg() {
        return isAllOrg;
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

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setMonthprice(String monthprice) {
        this.monthprice = monthprice;
    }

    public void setYearprice(String yearprice) {
        this.yearprice = yearprice;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setCheck(Integer check) {
        this.check = check;
    }

    public void setCheckValue(String checkValue) {
        this.checkValue = checkValue;
    }

    public void setSharePackage(String sharePackage) {
        this.sharePackage = sharePackage;
    }

    public void setCountResource(Integer countResource) {
        this.countResource = countResource;
    }

    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setOrgs(Map<Long, String> orgs) {
        this.orgs = orgs;
    }

    /**
     * The parameter is named allOrg, unlike the field, so the assignment without this still writes
     * the field.
     */
    public void setIsAllOrg(Boolean allOrg) {
        isAllOrg = allOrg;
    }

    public ListPricePackageResponse() {
    }
}
