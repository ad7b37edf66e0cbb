/*
 * Response that adds a project's Jupyter port and access password to what ResultResponse carries.
 * The port is an Integer with no range check, and both values are returned exactly as set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("项目jupyter")
public class ProjectJupyterResponse extends ResultResponse {
    @ApiModelProperty("jupyter端口")
    private Integer jupyter;

    @ApiModelProperty("访问密码")
    private String password;

    public Integer getJupyter() {
        return jupyter;
    }

    public String getPassword() {
        return password;
    }

    public void setJupyter(Integer jupyter) {
        this.jupyter = jupyter;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
