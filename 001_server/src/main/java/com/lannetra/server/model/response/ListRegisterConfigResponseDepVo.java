/*
 * Holds one department, an id and a name, as an element of the deps list in
 * ListRegisterConfigResponseOrgVo; it is a plain bean with no logic, and both fields stay null
 * until their setters are called.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ListRegisterConfigResponseDepVo", description = "")
public class ListRegisterConfigResponseDepVo {
    @ApiModelProperty(value = "部门id")
    private Long depId;

    @ApiModelProperty(value = "部门名称")
    private String depName;

    public Long getDepId() {
        return depId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }
}
