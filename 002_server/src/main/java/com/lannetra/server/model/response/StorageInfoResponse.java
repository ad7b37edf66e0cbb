/*
 * Gives the detail view of one storage item as a response built on ResultResponse. It covers
 * identity, capacity and usage, access endpoints and password, sharing and exposure flags, status,
 * billing figures with their units, creator details, type, base directory, key-pair name and ssh
 * text. Each field is a separate nullable value with a plain getter and setter and no cross-field
 * logic. Keeping related fields such as capacity and used consistent is up to whoever fills them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("存储详情")
public class StorageInfoResponse extends ResultResponse {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Documented in bytes but held as a String, so comparing it with used or doing arithmetic
     * needs a parse first. A non-numeric value is stored without complaint.
     */
    @ApiModelProperty("容量(B)")
    private String capacity;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("访问密码")
    private String password;

    @ApiModelProperty("scp地址")
    private String scpUrl;

    @ApiModelProperty("访问地址")
    private String webUrl;

    /**
     * Shared and exposed are separate Integer flags, so a storage can be reported with any
     * combination of the two, including nulls.
     */
    @ApiModelProperty("是否共享")
    private Integer shared;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Documented as the fee and separate from price below. Nothing here derives one from the
     * other.
     */
    @ApiModelProperty("费用")
    private Double cost;

    /**
     * Elapsed time since creation as preformatted text. It is kept apart from createdAt and is not
     * recomputed when createdAt changes.
     */
    @ApiModelProperty("已创建时长")
    private String createdTime;

    @ApiModelProperty("已用容量")
    private String used;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Documented as 0 for not quit and 1 for quit. setCreatorQuited also accepts null and any
     * other number.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * price, priceUnit, unit and quantityUnit travel as four separate fields that only the reader
     * combines. unit is a numeric code, while the other two units are text.
     */
    @ApiModelProperty("单价")
    private Double price;

    @ApiModelProperty("价格单位")
    private String priceUnit;

    @ApiModelProperty("计费单位")
    private Integer unit;

    @ApiModelProperty("数量单位")
    private String quantityUnit;

    @ApiModelProperty("是否开放访问")
    private Integer exposed;

    /**
     * Type code with no enumeration in this class. setType stores any Integer, including null.
     */
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("根目录")
    private String baseDir;

    /**
     * Only the key-pair name is carried here. StorageModel also carries a keyPairId, which this
     * detail response lacks.
     */
    @ApiModelProperty("密钥对名称")
    private String keyPairName;

    @ApiModelProperty("ssh")
    private String ssh;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCapacity() {
        return capacity;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getPassword() {
        return password;
    }

    public String getScpUrl() {
        return scpUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Integer getShared() {
        return shared;
    }

    public Integer getStatus() {
        return status;
    }

    public Double getCost() {
        return cost;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUsed() {
        return used;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public Double getPrice() {
        return price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public Integer getUnit() {
        return unit;
    }

    public String getQuantityUnit() {
        return quantityUnit;
    }

    public Integer getExposed() {
        return exposed;
    }

    public Integer getType() {
        return type;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getKeyPairName() {
        return keyPairName;
    }

    public String getSsh() {
        return ssh;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setScpUrl(String scpUrl) {
        this.scpUrl = scpUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }

    public void setQuantityUnit(String quantityUnit) {
        this.quantityUnit = quantityUnit;
    }

    public void setExposed(Integer exposed) {
        this.exposed = exposed;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public void setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }
}
