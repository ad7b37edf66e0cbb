/*
 * Pairs a project id with notebook text to save; the id must be non-null when validated, while
 * text has no constraint and may be null or empty.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("保存notebook请求参数")
public class SaveJupyterRequest {
    @ApiModelProperty(value = "项目id", required = true)
    @NotNull
    private Long id;

    @ApiModelProperty("内容")
    private String text;

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }
}
