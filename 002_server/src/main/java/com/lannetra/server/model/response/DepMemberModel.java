/*
 * Describes one member of a team: user id, username, name, phone, state, role level in the team,
 * join time, and a list of per-domain quota rows held as DepUserQuotasModel. It is a plain bean
 * with no ResultResponse base, and its fields stay null until set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("团队成员")
public class DepMemberModel {
    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("手机号")
    private String phone;

    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("团队角色")
    private Integer level;

    /**
     * Per the API label, createdAt holds the time the member joined the team, not the time the
     * account was created.
     */
    @ApiModelProperty("加入时间")
    private Date createdAt;

    /**
     * userQuotas is held by reference. A reader sees a null list and an empty list as different
     * values: null means the list was never set, and empty means there are no quota rows.
     */
    @ApiModelProperty("成员配额")
    private List<DepUserQuotasModel> userQuotas;

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getState() {
        return state;
    }

    public Integer getLevel() {
        return level;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public List<DepUserQuotasModel> getUserQuotas() {
        return userQuotas;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUserQuotas(List<DepUserQuotasModel> userQuotas) {
        this.userQuotas = userQuotas;
    }
}
