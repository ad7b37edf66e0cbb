/*
 * Input for importing an image into a repository group; all three fields are required when bean
 * validation runs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像导入请求参数")
public class ImagePullRequest {

    @NotNull
    @ApiModelProperty(value = "镜像仓库id")
    private Long id;

    @NotNull
    @ApiModelProperty(value = "镜像名称")
    private String image;

    @NotNull
    @ApiModelProperty(value = "分组名称")
    private String project;

    public void setId(Long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getProject() {
        return project;
    }
}
