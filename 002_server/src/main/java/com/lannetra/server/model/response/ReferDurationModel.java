/*
 * Reports how long one user has used a resource, as both a display string and a count of seconds,
 * with the user's login, name and whether they have left.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("资源使用时长")
public class ReferDurationModel {

    /**
     * duration and totalSeconds are set separately; nothing in this class derives one from the
     * other, so callers must keep them consistent.
     */
    @ApiModelProperty("总时长")
    private String duration;

    @ApiModelProperty("总秒数")
    private Long totalSeconds;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String name;

    /**
     * 0 means the user is still a member, 1 means they have left.
     */
    @ApiModelProperty("是否已退出:0未退出，1已退出")
    private Integer quited;

    public String getDuration() {
        return duration;
    }

    public Long getTotalSeconds() {
        return totalSeconds;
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

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTotalSeconds(Long totalSeconds) {
        this.totalSeconds = totalSeconds;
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
