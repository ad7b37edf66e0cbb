/*
 * Describes one framework tile for the portal page: a name, a set of image URLs, a remark and a
 * flag for entries still to come.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("门户框架")
public class FrameworkPortalModel {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("图片地址")
    private String[] url;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * expect is a boxed Integer flag, so null is possible and must be handled before unboxing.
     */
    @ApiModelProperty("是否敬请期待")
    private Integer expect;

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself; writing into it changes this model's URLs.
     */
    public String[] getUrl() {
        return url;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getExpect() {
        return expect;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's array without copying, so later edits to that array show through here.
     */
    public void setUrl(String[] url) {
        this.url = url;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setExpect(Integer expect) {
        this.expect = expect;
    }
}
