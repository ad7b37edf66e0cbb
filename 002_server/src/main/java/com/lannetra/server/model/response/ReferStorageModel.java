/*
 * Reports one user's storage usage against its capacity, with the user's login, name and whether
 * they have left; a plain holder with no logic.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("存储资源使用")
public class ReferStorageModel {
    /**
     * Capacity counts gigabytes while usedBytes counts bytes; the units differ, so compare them
     * only after converting one to the other.
     */
    @ApiModelProperty("存储容量大小(G)")
    private Integer capacity;

    @ApiModelProperty("存储已用容量大小(byte)")
    private Long usedBytes;

    /**
     * Text form of the used size, set independently of usedBytes.
     */
    @ApiModelProperty("存储已用容量大小")
    private String used;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String name;

    /**
     * 0 still a member, 1 has left.
     */
    @ApiModelProperty("是否已退出:0未退出，1已退出")
    private Integer quited;

    public Integer getCapacity() {
        return capacity;
    }

    public Long getUsedBytes() {
        return usedBytes;
    }

    public String getUsed() {
        return used;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public Integer getQuited() {
        return quited;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setUsedBytes(Long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuited(Integer quited) {
        this.quited = quited;
    }
}
