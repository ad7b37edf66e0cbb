/*
 * Swaps the image of a development environment: id picks the environment and image names the
 * replacement, both @NotNull so validation rejects either being null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("更换框架请求参数")
public class UpdateFrameworkRequest {
    @ApiModelProperty(value = "开发环境id", required = true)
    @NotNull
    private Long id;

    @ApiModelProperty(value = "镜像", required = true)
    @NotNull
    private String image;

    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
