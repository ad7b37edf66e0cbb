/*
 * Describes one product an organization is using, such as a development environment, training job,
 * trained model or storage, for list responses. Besides identity and naming, it carries a coded
 * type and a coded status, each with a text twin, a preformatted capacity string beside raw
 * storage counts, and the owning team and organization. All fields are set and read through plain
 * accessors with no derivation, so the code that fills the object must keep each pair of related
 * fields consistent.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: ListOrgResourceResponse  //组织已使用产品列表返回对象
 */
@ApiModel(value = "ListOrgResourceResponse", description = "组织已使用产品列表返回对象")
public class ListOrgResourceResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("唯一标识")
    private String guid;

    @ApiModelProperty("产品名称")
    private String name;

    /**
     * By its label, 1 is development environment, 2 model training, 3 trained model and 4 storage.
     * typeValue carries the same label and is set separately.
     */
    @ApiModelProperty("1开发环境,2模型训练,3训练模型,4存储")
    private Integer type;

    @ApiModelProperty("1开发环境,2模型训练,3训练模型,4存储")
    private String typeValue;

    @ApiModelProperty("产品套餐")
    private String pricepackage;

    /**
     * Already-formatted text such as used 10GB of 200GB. It is not built from storageUsed and
     * storageTotal here, so changing those does not change this string.
     */
    @ApiModelProperty("使用情况如(已使用10GB/200GB)")
    private String capacity;

    /**
     * Raw usage numbers as nullable Longs. No unit is fixed here, and nothing checks that
     * storageUsed stays at or below storageTotal.
     */
    @ApiModelProperty("存储已使用量")
    private Long storageUsed;

    @ApiModelProperty("存储总量")
    private Long storageTotal;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态国际化")
    private String statusValue;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("创建者")
    private String creator;

    @ApiModelProperty("共享环境")
    private String sharePackage;

    @ApiModelProperty("团队名")
    private String team;

    @ApiModelProperty("团队guid")
    private String teamGuid;

    @ApiModelProperty("组织guid")
    private String orgGuid;

    @ApiModelProperty("组织名")
    private String orgName;

    /**
     * By its label, 0 means not removed and 1 means removed. It is an Integer, so null is also
     * possible and is stored as given.
     */
    @ApiModelProperty("0表示未移除,1表示移除")
    private Integer remove;

    /**
     * Leaves every field null, including remove, until a setter runs.
     */
    public ListOrgResourceResponse() {
    }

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

    public String getPricepackage() {
        return pricepackage;
    }

    public String getCapacity() {
        return capacity;
    }

    public Long getStorageUsed() {
        return storageUsed;
    }

    public Long getStorageTotal() {
        return storageTotal;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreator() {
        return creator;
    }

    public String getSharePackage() {
        return sharePackage;
    }

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getOrgName() {
        return orgName;
    }

    public Integer getRemove() {
        return remove;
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

    public void setPricepackage(String pricepackage) {
        this.pricepackage = pricepackage;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setStorageUsed(Long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public void setStorageTotal(Long storageTotal) {
        this.storageTotal = storageTotal;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setSharePackage(String sharePackage) {
        this.sharePackage = sharePackage;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setRemove(Integer remove) {
        this.remove = remove;
    }
}
