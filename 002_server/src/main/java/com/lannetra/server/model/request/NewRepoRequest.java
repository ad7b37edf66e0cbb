/*
 * Request body for creating an image repository.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("新建镜像仓库请求参数")
public class NewRepoRequest {
    /**
     * Null-checked only where the request is validated; an empty name passes.
     */
    @ApiModelProperty(value = "名称", required = true)
    @NotNull
    private String name;

    /**
     * Boxed, so an omitted value stays null, which is distinct from -1.
     */
    @ApiModelProperty("容量(GB),-1不限")
    private Integer harborStorage;

    /**
     * Boxed and unchecked, so values other than 0 and 1, or null, are not rejected here.
     */
    @ApiModelProperty("是否公开:0否;1是")
    private Integer publicType;

    public String getName() {
        return name;
    }

    public Integer getHarborStorage() {
        return harborStorage;
    }

    public Integer getPublicType() {
        return publicType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHarborStorage(Integer harborStorage) {
        this.harborStorage = harborStorage;
    }

    public void setPublicType(Integer publicType) {
        this.publicType = publicType;
    }
}
