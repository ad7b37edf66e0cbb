/*
 * Describes a region with its id, name, type code and service address, and defines equality by id
 * alone.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel("区域")
public class DomainModel {
    @ApiModelProperty("区域id")
    private Long id;

    @ApiModelProperty("区域名称")
    private String name;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("服务地址")
    private String serviceAddr;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getServiceAddr() {
        return serviceAddr;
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

    public void setServiceAddr(String serviceAddr) {
        this.serviceAddr = serviceAddr;
    }

    /**
     * Domains are listed through a set, so two models of one domain count as one.
     */
    @Override
    public boolean equals(Object o) {
        // Only id is compared. Two models with id 7 but different names are equal, two models with
        // null ids are also equal, and instanceof makes a null argument return false.
        return o instanceof DomainModel && Objects.equals(id, ((DomainModel) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only id, and a null id hashes to 0. If id is changed after the
        // model is placed in a hash set, the set can no longer find it.
        return Objects.hashCode(id);
    }
}
