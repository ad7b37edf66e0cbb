/*
 * Describes a service framework option by a version tag, an architecture and a logo, each a
 * nullable String with a plain getter and setter.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("服务框架")
public class ServiceFrameModel {
    @ApiModelProperty("版本")
    private String tag;

    @ApiModelProperty("架构")
    private String arch;

    /**
     * Held as an opaque String. This class does not check whether it is a path, an address or
     * encoded data.
     */
    @ApiModelProperty("图标")
    private String logo;

    public String getTag() {
        return tag;
    }

    public String getArch() {
        return arch;
    }

    public String getLogo() {
        return logo;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
