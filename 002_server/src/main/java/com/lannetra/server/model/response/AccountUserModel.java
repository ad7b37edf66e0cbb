/*
 * Describes a user who may be invited to a team: account id, username and name, the account state,
 * an invitation status, whether the user is already in the team, and the team role.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("可邀请用户")
public class AccountUserModel {
    @ApiModelProperty("用户id")
    private Long id;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("用户状态")
    private Integer state;

    /**
     * statue is separate from state: per its Swagger text 0 means not invited and 1 means invited
     * but not approved, while state describes the account itself.
     */
    @ApiModelProperty("邀请状态:0未邀请;1邀请未通过")
    private Integer statue;

    /**
     * indep is documented only for 1, meaning already in the team; other values and null are left
     * undefined here.
     */
    @ApiModelProperty("是否已在团队:1是")
    private Integer indep;

    @ApiModelProperty("团队角色")
    private Integer level;

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public Integer getState() {
        return state;
    }

    public Integer getStatue() {
        return statue;
    }

    public Integer getIndep() {
        return indep;
    }

    public Integer getLevel() {
        return level;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setStatue(Integer statue) {
        this.statue = statue;
    }

    public void setIndep(Integer indep) {
        this.indep = indep;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
