/*
 * Request body for renaming a code library folder.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("代码帮助-修改文件夹请求参数")
public class EditCodeFileRequest {
    /**
     * Required, but checked for null only where the request is validated.
     */
    @ApiModelProperty(value = "文件夹id", required = true)
    @NotNull
    private Long id;

    /**
     * No constraint, so a null or empty name reaches the handler.
     */
    @ApiModelProperty("文件夹名称")
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
