/*
 * Carries the name, capacity, access password and key pair id used to create or change a storage.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 新建/修改存储请求参数
*/
@ApiModel("新建/修改存储请求参数")
public class StorageRequest {
    @ApiModelProperty(value = "存储名称", required = true)
    @NotNull
    private String name;

    /**
     * Defaults to 10 only when the setter is never called. setCapacity(null) overwrites the
     * default with null, and no bound blocks 0 or negative capacities.
     */
    @ApiModelProperty(value = "存储容量", required = true)
    private Integer capacity = 10;

    /**
     * Kept as plain text in this object, and getPassword returns it unchanged.
     */
    @ApiModelProperty("访问密码")
    private String password;

    /**
     * Has no constraint, so it may be null whether or not a password is given.
     */
    @ApiModelProperty("密钥对id")
    private Long keyPairId;

    public String getName() {
        return name;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getPassword() {
        return password;
    }

    public Long getKeyPairId() {
        return keyPairId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeyPairId(Long keyPairId) {
        this.keyPairId = keyPairId;
    }
}
