/*
 * Request body carrying only the name of a code library folder to create; the name is not
 * validated here and may be null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("代码帮助-新建文件夹请求参数")
public class CodelibFileCreateRequest {
    @ApiModelProperty("文件夹名称")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
