/*
 * One portal content item: a name, an array of image addresses and a remark. The array is stored
 * and returned as the same object, so edits made to it through either side change this item.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("门户配置")
public class PortalModel {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("图片地址")
    private String[] url;

    @ApiModelProperty("备注")
    private String remark;

    public String getName() {
        return name;
    }

    public String[] getUrl() {
        return url;
    }

    public String getRemark() {
        return remark;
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
