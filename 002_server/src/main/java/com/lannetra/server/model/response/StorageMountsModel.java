/*
 * Plain data holder for one storage mount in API responses. It carries identity, type and status
 * codes, version, creator details, and a resource package configuration with a replica count.
 * Every field is a boxed or reference type with an unchecked getter and setter, so whatever the
 * caller sets, including null, is serialized as it is.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("存储挂载")
public class StorageMountsModel {
    /**
     * Numeric key, held apart from the string identifier in seq; the two are set independently.
     */
    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("ID")
    private String seq;

    @ApiModelProperty("版本")
    private String version;

    /**
     * Numeric id of the version whose display string is in version; nothing here keeps the two in
     * step.
     */
    @ApiModelProperty("版本id")
    private Long versionId;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Boxed so it can be absent; the annotation lists codes 0 and 1, but the setter accepts any
     * integer.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Nested model holding the configuration, serialized as an object inside this one.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel resourcePackage;

    @ApiModelProperty("节点数")
    private Integer replicas;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getSeq() {
        return seq;
    }

    public String getVersion() {
        return version;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Date getCreatedAt() {
        return createdAt;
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

    public Integer getStatus() {
        return status;
    }

    public PackageInfoModel getResourcePackage() {
        return resourcePackage;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setResourcePackage(PackageInfoModel resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }
}
