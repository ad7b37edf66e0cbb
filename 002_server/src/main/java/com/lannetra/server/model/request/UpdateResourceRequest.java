/*
 * Describes a full change to a development environment: its id, image, node count and package id,
 * each @NotNull so a validated request carries all four.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("修改开发环境请求参数")
public class UpdateResourceRequest {
    @ApiModelProperty(value = "开发环境id", required = true)
    @NotNull
    private Long id;

    @ApiModelProperty(value = "镜像", required = true)
    @NotNull
    private String image;

    /**
     * Only null is rejected; an instance count of 0 or below passes validation because no minimum
     * is declared.
     */
    @ApiModelProperty(value = "节点数", required = true)
    @NotNull
    private Integer instance;

    /**
     * pack holds a package id as a Long, not the package itself.
     */
    @ApiModelProperty(value = "套餐id", required = true)
    @NotNull
    private Long pack;

    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public Integer getInstance() {
        return instance;
    }

    public Long getPack() {
        return pack;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public void setPack(Long pack) {
        this.pack = pack;
    }
}
