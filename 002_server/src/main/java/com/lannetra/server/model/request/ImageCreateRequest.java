/*
 * Carries the parameters for pushing an image: the target project by id and by name, the image
 * name and tag, an optional description, and a flag saying whether the current environment's
 * framework is replaced. All four identifying fields are @NotNull, so a validated request has them
 * set.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(value = "镜像推送请求参数")
public class ImageCreateRequest {

    /**
     * Both the project id and the project name are required, and nothing here checks that they
     * refer to the same project.
     */
    @NotNull
    @ApiModelProperty(value = "分组Id")
    private Long projectId;

    @NotNull
    @ApiModelProperty(value = "分组名称")
    private String project;

    @ApiModelProperty(value = "镜像名称")
    @NotNull
    private String image;

    @ApiModelProperty(value = "镜像版本")
    @NotNull
    private String tag;

    @ApiModelProperty("描述")
    private String remark;

    /**
     * 0 keeps the current framework and 1 replaces it; null is allowed because there is no
     * constraint.
     */
    @ApiModelProperty(value = "是否替换当前环境框架（0不替换，1替换）")
    private Integer replaceFramework;

    public Long getProjectId() {
        return projectId;
    }

    public String getProject() {
        return project;
    }

    public String getImage() {
        return image;
    }

    public String getTag() {
        return tag;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getReplaceFramework() {
        return replaceFramework;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReplaceFramework(Integer replaceFramework) {
        this.replaceFramework = replaceFramework;
    }
}
