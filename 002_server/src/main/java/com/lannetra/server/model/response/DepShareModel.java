/*
 * One team in a sharing list, with its id, name and a read-write code rw.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("共享团队")
public class DepShareModel {
    @ApiModelProperty("团队id")
    private Long id;

    @ApiModelProperty("团队名称")
    private String name;

    /**
     * Per the API label, rw is -1 when the team is not shared; this class defines no other codes.
     */
    @ApiModelProperty("读写权限:-1未共享")
    private Integer rw;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getRw() {
        return rw;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRw(Integer rw) {
        this.rw = rw;
    }
}
