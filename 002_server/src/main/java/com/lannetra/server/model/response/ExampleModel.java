/*
 * Describes one example case: a parent name, a name, an array of image addresses, and a remark
 * field labelled as a link.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("案例")
public class ExampleModel {
    @ApiModelProperty("上级名称")
    private String parentName;

    @ApiModelProperty("名称")
    private String name;

    /**
     * url is a String array that is stored and returned by reference, so editing the returned
     * array changes this object; the field may be null or empty.
     */
    @ApiModelProperty("图片地址")
    private String[] url;

    @ApiModelProperty("链接")
    private String remark;

    public String getParentName() {
        return parentName;
    }

    public String getName() {
        return name;
    }

    public String[] getUrl() {
        return url;
    }

    public String getRemark() {
        return remark;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String[] url) {
        this.url = url;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
