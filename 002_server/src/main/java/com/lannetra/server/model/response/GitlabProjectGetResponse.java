/*
 * Returns one GitLab-backed project with its metadata and, optionally, a file's content for
 * display. It extends ResultResponse, so the base type's members are carried as well. Fields are
 * independent nullable values with plain accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("项目详情")
public class GitlabProjectGetResponse extends ResultResponse {
    /**
     * projectId is the GitLab project id; this response has no separate local id field.
     */
    @ApiModelProperty("gitlab项目id")
    private Long projectId;

    @ApiModelProperty("名称")
    private String name;

    /**
     * type is an Integer code separating models from datasets per the annotation; it is stored
     * unchecked and may be null.
     */
    @ApiModelProperty("0模型;1数据集")
    private Integer type;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("标签")
    private List<String> labels;

    /**
     * content holds file contents as one String, and isPic flags whether that file is an image;
     * nothing here ties the two together, so both must be set consistently.
     */
    @ApiModelProperty("文件内容")
    private String content;

    @ApiModelProperty("是否图片")
    private Boolean isPic;

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getDescribe() {
        return describe;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getContent() {
        return content;
    }

    /**
     * getIsPic returns the boxed Boolean, so null is possible; under JavaBean naming this getter
     * yields a property named isPic.
     */
    public Boolean getIsPic() {
        return isPic;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsPic(Boolean isPic) {
        this.isPic = isPic;
    }
}
