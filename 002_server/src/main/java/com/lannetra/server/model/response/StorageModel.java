/*
 * Represents one storage item in list-style results. It holds identity and guid, capacity and
 * usage, access endpoints, flags for sharing, exposure and read-write permission, status, cost,
 * creator details, a count of sharing teams, a mount path, and a key-pair id and name. Each field
 * is nullable and is set and read on its own. Compared with StorageInfoResponse it has no pricing
 * units, base directory or creation-time text. It adds userId, guid, rw, shareDepNum, mountPath
 * and keyPairId.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("存储")
public class StorageModel {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Byte count held as a String, so it must be parsed before any comparison with used.
     */
    @ApiModelProperty("容量(B)")
    private String capacity;

    /**
     * getCreatedAt returns the stored Date itself, so a caller that changes it changes this model.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("访问密码")
    private String password;

    @ApiModelProperty("scp地址")
    private String scpUrl;

    @ApiModelProperty("访问地址")
    private String webUrl;

    @ApiModelProperty("ssh")
    private String ssh;

    @ApiModelProperty("是否共享")
    private Integer shared;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Documented as the fee and held as a Double, so summed amounts carry binary rounding. For
     * example, 0.1 plus 0.2 gives 0.30000000000000004.
     */
    @ApiModelProperty("费用")
    private Double cost;

    @ApiModelProperty("已用容量")
    private String used;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * A String identifier separate from the numeric id. Both are plain fields with no link in this
     * class.
     */
    @ApiModelProperty("guid")
    private String guid;

    /**
     * Documented as 0 for not quit and 1 for quit, but null or other numbers are stored as given.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("是否开放访问")
    private Integer exposed;

    @ApiModelProperty("类型")
    private Integer type;

    /**
     * Read-write permission as an Integer code. The meaning of each code is not defined here, and
     * setRw accepts any value.
     */
    @ApiModelProperty("读写权限")
    private Integer rw;

    /**
     * Stored as given rather than counted here, so it holds whatever number the builder supplies.
     * Null means it was never set.
     */
    @ApiModelProperty("共享团队数")
    private Integer shareDepNum;

    @ApiModelProperty("挂载路径")
    private String mountPath;

    /**
     * keyPairId and keyPairName are set separately, and nothing checks that they refer to the same
     * key pair.
     */
    @ApiModelProperty("密钥对id")
    private Long keyPairId;

    @ApiModelProperty("密钥对名称")
    private String keyPairName;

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

    public String getSsh() {
        return ssh;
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

    public String getUsed() {
        return used;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public Integer getExposed() {
        return exposed;
    }

    public Integer getType() {
        return type;
    }

    public Integer getRw() {
        return rw;
    }

    public Integer getShareDepNum() {
        return shareDepNum;
    }

    public String getMountPath() {
        return mountPath;
    }

    public Long getKeyPairId() {
        return keyPairId;
    }

    public String getKeyPairName() {
        return keyPairName;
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

    public void setSsh(String ssh) {
        this.ssh = ssh;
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

    public void setUsed(String used) {
        this.used = used;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setExposed(Integer exposed) {
        this.exposed = exposed;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRw(Integer rw) {
        this.rw = rw;
    }

    public void setShareDepNum(Integer shareDepNum) {
        this.shareDepNum = shareDepNum;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public void setKeyPairId(Long keyPairId) {
        this.keyPairId = keyPairId;
    }

    public void setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
    }
}
