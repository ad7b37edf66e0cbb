/*
 * Holds one row of a list of training parameter setups: environment name, package name and
 * details, image, creation time, creator, user, organization, package type and node count. It is a
 * plain bean with no logic; each getter returns what the matching setter last stored, and unset
 * fields stay null.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListJobParamResponse", description = "模型训练参数管理列表")
public class ListJobParamResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "guid")
    private String guid;

    @ApiModelProperty(value = "环境名称")
    private String name;

    @ApiModelProperty(value = "套餐名称")
    private String packageName;

    @ApiModelProperty(value = "套餐信息")
    private String packageValue;

    @ApiModelProperty(value = "框架")
    private String image;

    /**
     * Kept as a java.util.Date, which is mutable; the setter and getter pass the same object, so
     * changing it later changes this response.
     */
    @ApiModelProperty(value = "创建时间")
    private Date created;

    @ApiModelProperty(value = "创建者")
    private String creator;

    @ApiModelProperty(value = "用户名")
    private String username;

    /**
     * The organization's name and guid are set separately, and nothing here checks that they
     * belong together.
     */
    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织guid")
    private String orgGuid;

    /**
     * Encodes the package type: 0 means vGPU, 1 means an exclusive package, and any other positive
     * integer counts how many environments share the package, for example 3 means three shared
     * environments.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    /**
     * Number of nodes; an Integer, so it is null when never set rather than 0.
     */
    @ApiModelProperty(value = "节点数")
    private Integer replicas;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getImage() {
        return image;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getUsername() {
        return username;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public Integer getPackSlice() {
        return packSlice;
    }

    public Integer getReplicas() {
        return replicas;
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

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }
}
