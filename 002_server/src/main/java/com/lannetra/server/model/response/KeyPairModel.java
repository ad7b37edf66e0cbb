/*
 * Lists one key pair for display: its id, name, fingerprint, creation time, and the owner's
 * username and full name. Each is a plain field behind a get/set pair, with swagger labels for the
 * API documentation.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("密钥对")
public class KeyPairModel {
    @ApiModelProperty("密钥对id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Only the fingerprint is carried, as a string. This model has no field for the key material
     * itself.
     */
    @ApiModelProperty("指纹")
    private String keyPairFingerPrint;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * The username and full name describe the owner apart from the key. They are set
     * independently, so one can be filled while the other stays null.
     */
    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKeyPairFingerPrint() {
        return keyPairFingerPrint;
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKeyPairFingerPrint(String keyPairFingerPrint) {
        this.keyPairFingerPrint = keyPairFingerPrint;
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
}
